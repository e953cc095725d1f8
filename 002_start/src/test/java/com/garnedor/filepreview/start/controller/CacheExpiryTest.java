/*
 * Runs the shared CacheExpiry check against the /wkpreview deleteCache endpoint of a stub host on
 * a random port; the assertions themselves live in that helper.
 */
package com.garnedor.filepreview.start.controller;

import com.garnedor.stubs.CacheExpiry;
import com.garnedor.stubs.StubHostApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * 在 faketime 下运行，见 {@link CacheExpiry}
 */
@SpringBootTest(classes = StubHostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CacheExpiryTest {

    /**
     * Already bound to the random port, so the relative route below reaches the running server.
     */
    @Autowired
    private TestRestTemplate rest;

    @Test
    void deleteCacheRemovesFoldersOlderThanAWeekAndKeepsNewerOnes() throws Exception {
        CacheExpiry.check(rest, "/wkpreview/deleteCache");
    }
}

/*
 * Serves the /wkpreview HTTP endpoints. The two GET proxy endpoints pass the file URL, the
 * optional mark and the raw response to WkPreviewService, which writes the reply itself;
 * deleteCache clears a cache through ResponseFileUtil. The POST ofd endpoint takes an uploaded
 * file and converts it from OFD to PDF entirely in memory. It then sets download headers and
 * copies the PDF bytes to the response. The controller keeps no per-request state beyond its
 * injected collaborators.
 */
package com.garnedor.filepreview.start.controller;

import com.garnedor.filepreview.start.service.WkPreviewService;
import com.garnedor.filepreview.start.util.ResponseFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.ofdrw.converter.ConvertHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * @Description 预览
 */
@RestController
@RequestMapping("/wkpreview")
@ConditionalOnWebApplication
public class WkPreviewController {

	@Resource
	private RestTemplate downloadProxyTemplate;

	@Resource
	private WkPreviewService wkPreviewService;

	@Value("${hussar-formdesign.workspace:}")
	private String outputPath;

	private static final Logger LOGGER = LoggerFactory.getLogger(WkPreviewController.class);


	/**
	 * @param url 文件地址
	 */
	@GetMapping("/proxy")
	public void getPostList(@RequestParam String url, HttpServletResponse response, @RequestParam(required = false) String mark) {
		// Returns nothing because the service writes its result straight into the response.
		wkPreviewService.getPostList(url, response, mark);
	}

	/**
	 * @param url 文件地址
	 */
	@GetMapping("/proxyExcel")
	public void getPostListExcel(@RequestParam String url, HttpServletResponse response, @RequestParam(required = false) String mark) {
		wkPreviewService.getPostListExcel(url, response, mark);
	}

	/**
	 * @Description 删除缓存
	 */
	@GetMapping("/deleteCache")
	public void deleteCache() {
		ResponseFileUtil.deleteCache();
	}


	@PostMapping("/ofd")
	public void pdfConvert(MultipartHttpServletRequest multipartRequest, HttpServletResponse response) {
		MultipartFile multipartFile = null;
		Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
		// Each pass overwrites the previous file, so when several files are uploaded only the last
		// one the map yields is converted.
		for (MultipartFile file : fileMap.values()) {
			multipartFile = file;
		}
		try (InputStream inputStream = multipartFile.getInputStream()) {

			// Conversion finishes into this buffer before any header is set, so a failed
			// conversion leaves the response untouched.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ConvertHelper.toPdf(inputStream, outputStream);

			// An upload named report.ofd is sent back as report followed by
			// ResponseFileUtil.PDF_FILETYPE.
			response.setHeader("Content-Disposition", "attachment;fileName=" + getPdfFilename(multipartFile.getOriginalFilename()));
			response.setHeader("Content-Type", "application/pdf");
			StreamUtils.copy(outputStream.toByteArray(), response.getOutputStream());
		} catch (IOException e) {
			throw new RuntimeException("Failed to convert OFD to PDF", e);
		}
	}


	private String getPdfFilename(String originalFilename) {
		// Drops any directory part and the last extension, so dir/a.b.ofd gives a.b.
		String baseName = FilenameUtils.getBaseName(originalFilename);
		return baseName + ResponseFileUtil.PDF_FILETYPE;
	}

}

/*
 * Turns a source file into a PDF by passing it to LibreOfficeConverter with the office home
 * directory read from the injected PreviewNewProperties. Spring supplies the Environment through
 * setEnvironment, which keeps it in a static field.
 */
package com.garnedor.filepreview.start.util;

import java.io.File;

import javax.annotation.Resource;

import org.jodconverter.office.OfficeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class LibreOfficePDFConvert implements EnvironmentAware {

	private static final Logger logger = LoggerFactory.getLogger(LibreOfficePDFConvert.class);
	private static String officeHomeDir = null;
	private static Environment environment;

	@Resource
	private PreviewNewProperties properties;

	/**
	 * Synchronized on the bean, so concurrent calls convert one file at a time; the converter's
	 * string result is returned unchanged.
	 */
	public synchronized String doDocToPdfLibre(File sourceFileTmp , File tarPdfFile) throws OfficeException {
		return LibreOfficeConverter.convertToPdf(properties.getOfficeHomeDir(), sourceFileTmp, tarPdfFile);
	}

	public static void setOfficeHome(String officeHome) {
		officeHomeDir = officeHome;
	}

	@Override
	public void setEnvironment(Environment env) {
		environment = env;
	}
}

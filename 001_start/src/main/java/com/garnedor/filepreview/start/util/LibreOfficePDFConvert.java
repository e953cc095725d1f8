/*
 * Converts a document to PDF with LibreOffice. Each call starts a local office process, runs one
 * conversion into the given target file, then stops the process. The install directory is read
 * from the LibreOfficeProperties bean through SpringContextUtil, so the Spring context must
 * already be set before the first call. The method is static synchronized, so conversions in one
 * JVM run one at a time.
 */
package com.garnedor.filepreview.start.util;

import com.garnedor.filepreview.start.config.LibreOfficeProperties;

import java.io.File;

import org.jodconverter.LocalConverter;
import org.jodconverter.office.LocalOfficeManager;
import org.jodconverter.office.OfficeException;

/**
 * LibreOffice文档转PDF工具类
 */
public class LibreOfficePDFConvert {

    /**
     * 使用LibreOffice将文档转换为PDF
     * @param sourceFile 源文件
     * @param targetPdf 目标pdf文件
     * @return 转换后的pdf文件路径
     * @throws OfficeException 转换异常
     */
    public static synchronized String doDocToPdfLibre(File sourceFile, File targetPdf) throws OfficeException {
        // LibreOffice安装路径取自 hussar.docbase.officeHomeDir
        LocalOfficeManager officeManager = LocalOfficeManager.builder()
                .officeHome(SpringContextUtil.getBean(LibreOfficeProperties.class).getOfficeHomeDir())
                .build();
        // start() sits inside the try so that the finally block still runs when starting fails.
        try {
            officeManager.start();
            // The output format follows the target file's extension; a ".pdf" target produces PDF.
            LocalConverter.builder().officeManager(officeManager).build()
                    .convert(sourceFile).to(targetPdf).execute();
        } finally {
            // 确保OfficeManager被停止
            if (officeManager.isRunning()) {
                // Guarded by isRunning so a manager that never started is not stopped.
                officeManager.stop();
            }
        }
        // Returns the caller's own target path, not a path reported by the converter.
        return targetPdf.getPath();
    }
}

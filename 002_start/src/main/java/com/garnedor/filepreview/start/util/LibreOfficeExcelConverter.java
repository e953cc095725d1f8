/*
 * Converts a spreadsheet with JODConverter, starting a separate LibreOffice instance for each call
 * and stopping it afterwards. Source and target formats come from the file extensions, so an .xls
 * input with an .xlsx output yields XLSX. Failures surface as OfficeException rather than as a
 * return value.
 */
package com.garnedor.filepreview.start.util;

import java.io.File;
import java.io.IOException;

import org.jodconverter.LocalConverter;
import org.jodconverter.office.LocalOfficeManager;
import org.jodconverter.office.OfficeException;

/**
 * LibreOffice Excel文件转换工具类
 * 专门用于将xls文件转换为xlsx文件
 */
public class LibreOfficeExcelConverter {

    /**
     * 将xls文件转换为xlsx文件
     *
     * @param inputPath      输入文件路径（.xls文件）
     * @param outputPath     输出文件路径（.xlsx文件）
     * @param libOfficePath LibreOffice安装路径
     * @throws OfficeException 转换异常
     */
    public static void convertXlsToXlsx(String inputPath, String outputPath, String libOfficePath)
            throws OfficeException, IOException {

        // 构建OfficeManager
        LocalOfficeManager officeManager = LocalOfficeManager.builder()
            .officeHome(libOfficePath)
            .build();

        try {
            // Starting inside the try lets the finally block run even if startup fails; isRunning
            // there keeps stop from being called on a manager that never came up.
            officeManager.start();

            // 创建转换器并执行转换
            LocalConverter converter = LocalConverter.builder()
                    .officeManager(officeManager)
                    .build();

            converter.convert(new File(inputPath)).to(new File(outputPath)).execute();
        } finally {
            // 确保OfficeManager被停止
            if (officeManager.isRunning()) {
                officeManager.stop();
            }
        }
    }

}

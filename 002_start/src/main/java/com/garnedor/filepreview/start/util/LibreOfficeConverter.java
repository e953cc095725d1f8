/*
 * Converts an Office document to PDF by starting the LibreOffice soffice executable headless as a
 * child process. convertToPdf builds the OS-specific command, runs it with stderr merged into
 * stdout and waits up to five minutes. It returns the output path on success. Every failure
 * (timeout, non-zero exit code or exception) is logged and returned as null rather than thrown.
 */
package com.garnedor.filepreview.start.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LibreOffice文件转换工具类
 * 用于将office文档转换为PDF格式
 *
 */
public class LibreOfficeConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(LibreOfficeConverter.class);

    /**
     * 使用LibreOffice命令行将文档转换为PDF
     *
     * @param libreOfficeHome LibreOffice安装路径
     * @param inputFile       输入文件（原始文档）
     * @param outputFile      输出文件（PDF）
     * @return 转换后的PDF文件路径，失败时返回null
     */
    public static String convertToPdf(String libreOfficeHome, File inputFile, File outputFile) {
        Process process = null;
        try {
            // 构建LibreOffice命令
            String[] command = buildCommand(libreOfficeHome, inputFile.getAbsolutePath(), outputFile.getAbsolutePath());

            // 执行命令
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // Merging stderr into stdout lets readProcessOutput capture soffice's error messages
            // from a single stream.
            processBuilder.redirectErrorStream(true);
            LOGGER.info("执行命令: {}, 转换开始", String.join(" ", command));
            process = processBuilder.start();

            // 等待转换完成（最多等待5分钟）
            boolean finished = process.waitFor(5, TimeUnit.MINUTES);
            // waitFor returned false after five minutes, so the process is killed forcibly and the
            // conversion counts as failed.
            if (!finished) {
                LOGGER.error("LibreOffice转换超时");
                process.destroyForcibly();
                return null;
            }

            // Exit code zero is the only success test applied before the path is returned.
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                String errorOutput = readProcessOutput(process.getInputStream());
                LOGGER.error("LibreOffice转换失败，退出码: {}，错误信息: {}", exitCode, errorOutput);
                return null;
            }

            LOGGER.info("LibreOffice转换成功");
            // soffice receives only the output directory and names the PDF after the input's base
            // name. This path therefore matches the written file only when outputFile follows that
            // naming, e.g. input a.docx with output dir/a.pdf.
            return outputFile.getAbsolutePath();

        } catch (Exception e) {
            // Catches the IOException from start and the InterruptedException from waitFor alike,
            // so callers see only null.
            LOGGER.error("LibreOffice转换异常", e);
            return null;
        } finally {
            if (process != null) {
                // Runs on every path; destroy has no effect on a process that already exited, and
                // after a timeout the process was already killed.
                process.destroy();
            }
        }
    }

    /**
     * 构建转换命令
     *
     * @param libreOfficeHome LibreOffice安装路径
     * @param inputFilePath   输入文件路径
     * @param outputFilePath  输出文件路径
     * @return 命令数组
     */
    private static String[] buildCommand(String libreOfficeHome, String inputFilePath, String outputFilePath) {
        // Chooses the executable layout by OS name. For example, home /opt/libreoffice on Linux
        // gives /opt/libreoffice/program/soffice, while on macOS the home is expected to be the
        // application bundle holding Contents/MacOS.
        String osName = System.getProperty("os.name").toLowerCase();
        String executablePath;

        if (osName.contains("win")) {
            // Windows环境
            executablePath = new File(libreOfficeHome, "program/soffice.exe").getAbsolutePath();
        } else if (osName.contains("mac")) {
            // macOS环境
            executablePath = new File(libreOfficeHome, "Contents/MacOS/soffice").getAbsolutePath();
        } else {
            // Linux环境
            executablePath = new File(libreOfficeHome, "program/soffice").getAbsolutePath();
        }

        // 构建命令行参数
        // --headless: 无界面模式
        // --invisible: 不显示界面
        // --convert-to pdf: 转换为PDF格式
        // --outdir: 输出目录
        return new String[]{
                executablePath,
                "--headless",
                "--invisible",
                "--convert-to",
                "pdf",
                "--outdir",
                new File(outputFilePath).getParent(),
                inputFilePath
        };
    }

    /**
     * 读取进程输出流
     *
     * @param inputStream 输入流
     * @return 输出内容
     * @throws IOException IO异常
     */
    private static String readProcessOutput(InputStream inputStream) throws IOException {
        // Reads with the platform default charset and ends each line with "\n"; try-with-resources
        // closes the process stream afterwards.
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
        }
        return output.toString();
    }
}

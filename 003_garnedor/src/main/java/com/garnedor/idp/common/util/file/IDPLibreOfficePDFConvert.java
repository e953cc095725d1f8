package com.garnedor.idp.common.util.file;

/**
 * LibreOffice文档转PDF工具类，转换由 {@link LibreOfficePDFConvert} 完成
 */
public class IDPLibreOfficePDFConvert extends LibreOfficePDFConvert {
}

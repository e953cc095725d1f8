package com.garnedor.stubs;

import com.garnedor.idp.interf.FileSystemInterface;
import com.garnedor.idp.po.DocFilePo;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 替身（stand-in）：宿主平台交给 003_garnedor 的附件存储。
 * 附件保存在 stubs.attachment-dir 文件夹中，附件 id 即其中的文件名。
 */
@Component
public class FolderFileSystem implements FileSystemInterface {

    @Value("${stubs.attachment-dir}")
    private String attachmentDir;

    @Override
    public Object getById(String id) {
        // 文件夹中没有该文件时视为附件不存在
        File file = id == null ? null : new File(attachmentDir, id);
        if (file == null || !file.isFile()) {
            return null;
        }
        DocFilePo docFilePo = new DocFilePo();
        docFilePo.setPdfPath(file.getPath());
        return docFilePo;
    }
}

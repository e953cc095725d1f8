package com.garnedor.idp.interf;

/**
 * 附件管理接口，由宿主平台提供实现
 */
public interface FileSystemInterface {

    /**
     * 按id查询附件
     *
     * @param id 附件id
     * @return 附件信息 {@link com.garnedor.idp.po.DocFilePo}
     */
    Object getById(String id);
}

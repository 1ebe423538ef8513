package com.crm.followorder.service;

import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;

/**
 * For a locked read before save, SysConfigRepository offers findByCode. This interface exposes
 * only getByCode.
 */
public interface SysConfigService {

    /**
     * 获取
     * @param code
     * @return
     * @throws ServiceException
     */
    SysConfigTable getByCode(String code)  throws ServiceException;

    /**
     * 保存
     * @param sysConfig
     * @throws ServiceException
     */
    void save(SysConfigTable sysConfig)  throws ServiceException;
}

/*
 * Service contract for reading email templates by code, either singly or as a batch of codes.
 */
package com.crm.followorder.service;

import com.crm.rely.backend.core.pojo.table.SysEmailTemplateTable;
import com.crm.rely.backend.exception.ServiceException;

import java.util.List;

public interface SysEmailTemplateService {
    /**
     * 批量获取邮件模板
     * @param codes
     * @return
     * @throws ServiceException
     */
    List<SysEmailTemplateTable> getAllByCodeIn(List<String> codes) throws ServiceException;

    /**
     * Single-code lookup; failures surface as ServiceException.
     */
    SysEmailTemplateTable getByCode(String code) throws ServiceException;
}

/*
 * Looks up email templates by code from the repository. Empty input gives null and missing rows
 * give an info_not_found exception.
 */
package com.crm.followorder.service.impl;

import com.crm.followorder.dao.repository.SysEmailTemplateRepository;
import com.crm.followorder.service.SysEmailTemplateService;
import com.crm.rely.backend.core.pojo.table.SysEmailTemplateTable;
import com.crm.rely.backend.exception.ServiceException;
import com.google.common.base.Strings;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysEmailTemplateServiceImpl implements SysEmailTemplateService {

    @Autowired
    private SysEmailTemplateRepository repository;

    @Override
    public List<SysEmailTemplateTable> getAllByCodeIn(List<String> codes) throws ServiceException {
        if (codes != null && codes.size() > 0) {
            List<SysEmailTemplateTable> sysEmailTemplateTables = repository.getAllByCodeIn(codes);

            // Fewer rows than codes counts as not found, e.g. 3 codes and 2 rows throws; more rows
            // than codes passes.
            if (sysEmailTemplateTables == null || sysEmailTemplateTables.size() <= 0 || codes.size() > sysEmailTemplateTables.size()) {
                throw ServiceException.exception("info_not_found");
            }
            return sysEmailTemplateTables;
        }
        // A null or empty code list returns null rather than an empty list.
        return null;
    }

    @Override
    public SysEmailTemplateTable getByCode(String code) throws ServiceException {
        // A null or empty code returns null without a repository query.
        if (Strings.isNullOrEmpty(code)) {
            return null;
        }
        SysEmailTemplateTable sysEmailTemplateTable = repository.getFirstByCode(code);
        if (sysEmailTemplateTable == null) {
            throw ServiceException.exception("info_not_found");
        }
        return sysEmailTemplateTable;
    }
}

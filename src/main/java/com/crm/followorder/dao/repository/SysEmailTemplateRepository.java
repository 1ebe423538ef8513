/*
 * Spring Data JPA repository fetching email templates by code, either a batch through an IN list
 * or a single match.
 */
package com.crm.followorder.dao.repository;

import com.crm.rely.backend.core.pojo.table.SysEmailTemplateTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface SysEmailTemplateRepository extends BaseRepository<SysEmailTemplateTable> {

    /**
     * 批量获取邮件模板
     * @param codes
     * @return
     */
    List<SysEmailTemplateTable> getAllByCodeIn(List<String> codes);

    /**
     * Yields only the first template with this code, so duplicate codes still give one row.
     */
    SysEmailTemplateTable getFirstByCode(String code);
}

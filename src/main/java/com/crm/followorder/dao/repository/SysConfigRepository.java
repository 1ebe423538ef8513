package com.crm.followorder.dao.repository;

import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

/**
 * Each get* method has a find* twin with the same criteria. Only the find* variants take a
 * PESSIMISTIC_WRITE lock. Use the find* form inside a transaction before saving, so that
 * concurrent updates to one code run one after another.
 */
@Repository
public interface SysConfigRepository extends BaseRepository<SysConfigTable> {

    /**
     * 批量获取
     * @param codes
     * @return
     */
    List<SysConfigTable> getByCodeIn(List<String> codes);

    /**
     * 获取配置
     * @param code
     * @return
     */
    SysConfigTable getByCode(String code);

    /**
     * 通过id和编码获取配置
     * @param id
     * @param code
     * @return
     */
    SysConfigTable getByIdAndCode(Long id, String code);

    /**
     * 修改时加悲观锁
     * @param code
     * @return
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    SysConfigTable findByCode(String code);

    /**
     * 修改时加悲观锁
     * @param id
     * @param code
     * @return
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    SysConfigTable findByIdAndCode(Long id, String code);

    /**
     * 存在性检测
     * @param code
     * @return
     */
    boolean existsByCode(String code);
}

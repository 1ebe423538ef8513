/*
 * Spring Data JPA repository for abnormal records, queried by close status or serial number; the
 * find-prefixed methods take a pessimistic write lock, while getAllByCloseStatus reads the same
 * rows without locking.
 */
package com.crm.followorder.dao.repository;

import com.crm.rely.backend.core.pojo.table.FollowOrderAbnormalRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

/**
 * Pessimistic locks need a surrounding transaction and are held until it commits, so callers of
 * the locked finders must run inside one.
 */
@Repository
public interface FollowOrderAbnormalRecordRepository extends BaseRepository<FollowOrderAbnormalRecordTable> {

    /**
     * 通过状态查找列表数据 加锁
     * @param closeStatus
     * @return
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<FollowOrderAbnormalRecordTable> findAllByCloseStatus(Integer closeStatus);

    /**
     * 通过订单号查找单个数据 加锁
     * @param serial
     * @return
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FollowOrderAbnormalRecordTable findFirstBySerial(String serial);

    /**
     * 通过状态查找列表数据 不加锁
     * @param closeStatus
     * @return
     */
    List<FollowOrderAbnormalRecordTable> getAllByCloseStatus(Integer closeStatus);

}

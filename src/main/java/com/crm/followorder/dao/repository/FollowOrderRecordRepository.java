/*
 * Spring Data JPA repository for order records, queried by trade status or serial; queries are
 * derived from method names, and findFirstBy returns only the first matching row.
 */
package com.crm.followorder.dao.repository;

import com.crm.rely.backend.core.pojo.table.FollowOrderRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

/**
 * The three locked finders take PESSIMISTIC_WRITE row locks, so concurrent transactions reaching
 * the same rows wait until the holder commits; getAllByTradeStatus reads without any lock.
 */
@Repository
public interface FollowOrderRecordRepository extends BaseRepository<FollowOrderRecordTable> {
    /**
     * 通过状态查找第一条数据 加锁
     * @param tradeStatus
     * @return
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FollowOrderRecordTable findFirstByTradeStatus(Integer tradeStatus);

    /**
     * 通过状态查找列表数据 加锁
     * @param tradeStatus
     * @return
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<FollowOrderRecordTable> findAllByTradeStatus(Integer tradeStatus);

    /**
     * 通过单号获取下单记录 加锁
     * @param serial
     * @return
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FollowOrderRecordTable findFirstBySerial(String serial);

    /**
     * 通过状态查找列表数据 不加锁
     * @param tradeStatus
     * @return
     */
    List<FollowOrderRecordTable> getAllByTradeStatus(Integer tradeStatus);
}

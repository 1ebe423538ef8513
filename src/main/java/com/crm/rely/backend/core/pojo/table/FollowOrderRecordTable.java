/*
 * JPA entity for follow_order_record, one row per followed signal deal, with a database-generated
 * id. Columns are snake_case in SQL, so followCloseVolume is follow_close_volume in the tests.
 * Status columns take Constants' manager statuses: the tests show tradeStatus going from 3 to 1
 * when an open answer carries an order, or to 4 on failure.
 */
package com.crm.rely.backend.core.pojo.table;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * One follow order: the signal's deal and the follower's copy of it.
 */
@Data
@Entity
@Table(name = "follow_order_record")
public class FollowOrderRecordTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long subscribeId;

    /**
     * Callbacks find this record by the serial their answer carries.
     */
    private String serial;

    private String comment;

    private Long dealLogin;

    private String dealPlatform;

    private Integer dealOrder;

    private String dealSymbol;

    private Integer dealVolume;

    private Date dealOpenTime;

    private Date dealCloseTime;

    private Integer dealCloseVolume;

    private Integer dealTotalCloseVolume;

    private Long followLogin;

    private String followPlatform;

    private Long followOrder;

    private String followSymbol;

    private Integer followCmd;

    private Integer followVolume;

    private Date followOpenTime;

    private BigDecimal followOpenPrice;

    private BigDecimal followSl;

    private BigDecimal followTp;

    private Long followCloseOrder;

    private Date followCloseTime;

    private BigDecimal followClosePrice;

    private Integer followCloseVolume;

    private Integer followTotalCloseVolume;

    private BigDecimal followProfit;

    private Integer tradeStatus;

    private Integer closeStatus;

    private Integer followOpenTimeStatus;

    private Integer followCloseTimeStatus;

    /**
     * 1 makes closeRecord send the follower's remaining volume to a force-close queue, e.g. 200 −
     * 50 = 150.
     */
    private Integer forceClose;

    private Integer correct;

    /**
     * Why the record failed, such as a volume rule or the manager's error code; a successful open
     * clears it.
     */
    private String note;

    private Date detectionCloseTime;

    private String addIp;

    private Long addUser;

    private Date addTime;

    private Date modifyTime;
}

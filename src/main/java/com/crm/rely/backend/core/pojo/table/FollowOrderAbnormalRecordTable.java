/*
 * JPA entity mapped to follow_order_abnormal_record, holding the follower order's details, its
 * close price and close status, and audit fields.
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
 * A follower order found open on MT that no follow record holds open; it is closed.
 */
@Data
@Entity
@Table(name = "follow_order_abnormal_record")
public class FollowOrderAbnormalRecordTable {
    /**
     * IDENTITY means the database assigns the id on insert, so it stays null on a new object until
     * it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String serial;

    private String comment;

    private Long followLogin;

    private String followPlatform;

    private Long followOrder;

    private String followSymbol;

    private Integer followCmd;

    private Integer followVolume;

    private BigDecimal followOpenPrice;

    private BigDecimal followClosePrice;

    private Integer closeStatus;

    private String addIp;

    private Long addUser;

    private Date addTime;

    private Date modifyTime;
}

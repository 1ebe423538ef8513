/*
 * Input to closeRecord(): followPlatform and forceClose pick the queue, and the volume follows the
 * signal's share, e.g. closing 300 of a 500 signal on a 200 follower sends 120. A forced close
 * sends followVolume minus followTotalCloseVolume, 200 − 50 = 150.
 */
package com.crm.rely.backend.core.pojo.view;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * A record to close, with the signal volume closed this time as dealCloseVolume.
 */
@Data
public class FollowOrderCloseRecordView {
    private Long id;

    private String serial;

    private String dealPlatform;

    private Integer dealVolume;

    private Integer dealCloseVolume;

    private Integer dealTotalCloseVolume;

    private Long followLogin;

    private String followPlatform;

    private Long followOrder;

    private String followSymbol;

    private Integer followCmd;

    private Integer followVolume;

    private Integer followCloseVolume;

    private Integer followTotalCloseVolume;

    private Long followCloseOrder;

    private Date followCloseTime;

    private BigDecimal followClosePrice;

    private Integer forceClose;

    private Integer closeStatus;

    private Date detectionCloseTime;
}

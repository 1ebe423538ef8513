/*
 * Holds no endpoints. Each scheduled method hands a follow-order job to FollowOrderRecordService,
 * with each delay counted from the end of that job's previous run.
 */
package com.crm.followorder.controller;

import com.crm.followorder.service.FollowOrderRecordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/follow/order/record")
public class FollowOrderRecordController {

    @Autowired
    private FollowOrderRecordService service;

    /**
     * Insert and close each rerun one second after finishing; the automatic job waits 15 seconds
     * and the open-time check 10 seconds.
     */
    @Scheduled(fixedDelay = 1000L)
    public void scheduleTradeInsert() throws Exception {
        service.scheduleTradeInsert();
    }

    @Scheduled(fixedDelay = 15000L)
    public void scheduleAutomatic() throws Exception {
        service.scheduleAutomatic();
    }

    @Scheduled(fixedDelay = 1000L)
    public void scheduleTradeClose() throws Exception {
        service.scheduleTradeClose();
    }


    @Scheduled(fixedDelay = 10000L)
    public void scheduleTradeTimeCheck() throws Exception {
        service.scheduleTradeTimeCheck();
    }


}

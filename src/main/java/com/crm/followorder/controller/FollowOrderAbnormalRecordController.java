/*
 * Exposes one endpoint that records abnormal follow orders for a trading login and runs the
 * abnormal-order close job on a timer. Both delegate to FollowOrderAbnormalRecordService.
 */
package com.crm.followorder.controller;

import com.crm.followorder.service.FollowOrderAbnormalRecordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * describe: 异常订单记录
 *
 */
@RestController
@RequestMapping("/follow/order/abnormal/record")
public class FollowOrderAbnormalRecordController {

    @Autowired
    private FollowOrderAbnormalRecordService followOrderAbnormalRecordService;

    /**
     * No method attribute, so any HTTP method reaches it; the login path segment must parse as a
     * Long.
     */
    @RequestMapping("/U2FsdGVkX1/{login}")
    public void add(@PathVariable("login") Long login) throws Exception {
        followOrderAbnormalRecordService.add(login);
    }

    /**
     * Runs ten seconds after the previous run finishes.
     */
    @Scheduled(fixedDelay = 10000L)
    public void scheduleTradeClose() throws Exception {
        followOrderAbnormalRecordService.scheduleTradeClose();
    }

}

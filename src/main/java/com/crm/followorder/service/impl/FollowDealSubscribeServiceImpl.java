/*
 * Runs two fixed-delay scheduled jobs over follow subscriptions. Every 10 seconds the subscribe
 * job first marks expired subscriptions as unsubscribed. It then loads subscription views for the
 * four source and follow platform pairings and hands each view to the order-record service on the
 * shared listening executor. It folds the outcomes into one last-order entity per subscription id
 * and writes them back in a single batch once every task has finished. Every second the removal
 * job fetches ids to unsubscribe, asks the remote task service to remove each one, and sets status
 * 2 on those it accepts with code 200.
 */
package com.crm.followorder.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.followorder.dao.mapper.FollowDealSubscribeMapper;
import com.crm.followorder.service.FollowDealSubscribeService;
import com.crm.followorder.service.FollowDealSubscribeTaskFeignService;
import com.crm.followorder.service.FollowOrderRecordService;
import com.crm.rely.backend.core.dto.base.BaseResultDto;
import com.crm.rely.backend.core.entity.base.SingleLongEntity;
import com.crm.rely.backend.core.entity.follow.subscribe.FollowDealSubscribeLastOrderEntity;
import com.crm.rely.backend.core.pojo.view.FollowDealSubscribeView;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class FollowDealSubscribeServiceImpl implements FollowDealSubscribeService {

    private final static Logger log = Logger.getLogger(FollowDealSubscribeServiceImpl.class);
    @Autowired
    private FollowDealSubscribeMapper followDealSubscribeMapper;
    @Autowired
    private FollowOrderRecordService followOrderRecordService;
    @Autowired
    private FollowDealSubscribeTaskFeignService followDealSubscribeTaskFeignService;
    @Autowired
    private ListeningExecutorService listeningExecutorService;

    /**
     * Expired subscriptions are updated first, so the views below are read after that update has
     * been issued.
     */
    @Override
    @Scheduled(fixedDelay = 10000)
    public void scheduleSubscribe() {

        // 自动将到期跟单失效
        automaticUpdateUnsubscribe();

        //查询跟单数据
        List<FollowDealSubscribeView> views = new ArrayList<>();
        // The four queries cover every pairing of MT4 and MT5 as first and second argument, and
        // their results are concatenated into one list.
        views.addAll(followDealSubscribeMapper.getSubscribeView("MT4", "MT4"));
        views.addAll(followDealSubscribeMapper.getSubscribeView("MT4", "MT5"));
        views.addAll(followDealSubscribeMapper.getSubscribeView("MT5", "MT4"));
        views.addAll(followDealSubscribeMapper.getSubscribeView("MT5", "MT5"));

        if (views == null) {
            return;
        }

        // Each task returns 200 when it finishes and 400 if anything inside it threw; the
        // exception message is logged and the other tasks carry on.
        List<ListenableFuture<Integer>> futures = Lists.newArrayList();
        // Keyed by subscription id; at the end of the run it holds one entity per subscription
        // that produced at least one view.
        Map<Long, FollowDealSubscribeLastOrderEntity> subscribe = new HashMap<>(20);

        for (FollowDealSubscribeView view : views) {
            futures.add(listeningExecutorService.submit(() -> {
                try {
                    //准备跟单数据
                    int success = followOrderRecordService.add(view);

                    // Tasks of one run share this map and its entries, so each view updates them under its lock.
                    synchronized (subscribe) {
                        //更新 FollowDealSubscribe 最后的跟单信息
                        FollowDealSubscribeLastOrderEntity followDealSubscribeLastOrderEntity = subscribe.getOrDefault(view.getSubscribeId(), null);
                        // The first task to take the lock for a subscription seeds the entity from
                        // its own view; that is not necessarily the first view in the list. Skip
                        // becomes 0 when add returned 1 and 1 for any other result, e.g. a return
                        // of 0 gives skip 1.
                        if (followDealSubscribeLastOrderEntity == null) {
                            followDealSubscribeLastOrderEntity = new FollowDealSubscribeLastOrderEntity();
                            followDealSubscribeLastOrderEntity.setDealLastOpenTime(view.getDealOpenTime());
                            followDealSubscribeLastOrderEntity.setLastDealOrder(view.getDealOrder());
                            followDealSubscribeLastOrderEntity.setId(view.getSubscribeId());
                            followDealSubscribeLastOrderEntity.setSkip(0);
                            if (success == 1) {
                                followDealSubscribeLastOrderEntity.setSkip(0);
                            } else {
                                followDealSubscribeLastOrderEntity.setSkip(1);
                            }
                        } else {
                            // Later views change the entity only while skip is 0, and a skip fixed
                            // by the first view is kept whatever later add calls return. Open time
                            // and deal order each move forward when the view's value is equal or
                            // greater, so the entity ends with the maximum of each; e.g. orders
                            // 105 then 103 leave 105.
                            if (followDealSubscribeLastOrderEntity.getSkip() == 0) { //代表没有跳过
                                if (followDealSubscribeLastOrderEntity.getDealLastOpenTime() == null || followDealSubscribeLastOrderEntity.getDealLastOpenTime().getTime() <= view.getDealOpenTime().getTime()) {
                                    followDealSubscribeLastOrderEntity.setDealLastOpenTime(view.getDealOpenTime());
                                }
                                if (followDealSubscribeLastOrderEntity.getLastDealOrder() == null || followDealSubscribeLastOrderEntity.getLastDealOrder().intValue() <= view.getDealOrder().intValue()) {
                                    followDealSubscribeLastOrderEntity.setLastDealOrder(view.getDealOrder());
                                }
                            }
                        }
                        subscribe.put(view.getSubscribeId(), followDealSubscribeLastOrderEntity);
                    }
                    return 200;
                } catch (Exception e1) {
                    log.error(e1.getMessage());
                    return 400;
                }
            }));
        }

        // Blocks until every task is done. Tasks catch their own exceptions, so a failure here
        // comes from waiting itself; it is printed, and the batch update below still runs with
        // whatever the map holds.
        try {
            Futures.allAsList(futures).get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //更新 FollowDealSubscribe 最后的跟单信息
        if (subscribe.size() > 0) {
            // One batch call writes all gathered entities, so the mapper gets the last open time,
            // last order and skip flag for every subscription seen in this run.
            List<FollowDealSubscribeLastOrderEntity> followDealSubscribeLastOrderEntities = new ArrayList<>(subscribe.size());
            subscribe.forEach((k, v) -> followDealSubscribeLastOrderEntities.add(v));
            followDealSubscribeMapper.updateSubscriberLastOrder(followDealSubscribeLastOrderEntities);
        }
    }

    /**
     * The next run starts one second after the previous one ends. Each id is handled on its own,
     * so a failure for one id does not stop the rest.
     */
    @Scheduled(fixedDelay = 1000L)
    public void scheduleRemoveUnsubscribe() {

        List<Long> ids = followDealSubscribeMapper.getAutomaticUnsubscribeId();
        if (!CollectionUtils.isEmpty(ids)) {
            log.error(String.format("scheduleRemoveUnsubscribe logins:%s", JSON.toJSONString(ids)));
            for (Long id : ids) {
                unsubscribeHandler(id);
            }
        }
    }

    /**
     * One timestamp serves both platform queries and the update, so selection and update use the
     * same cutoff.
     */
    private void automaticUpdateUnsubscribe() {
        Date time = new Date();
        List<Long> ids = new ArrayList<>();

        ids.addAll(followDealSubscribeMapper.getUnsubscribeId("MT4", time));
        ids.addAll(followDealSubscribeMapper.getUnsubscribeId("MT5", time));

        if (ids.size() > 0) {
            followDealSubscribeMapper.automaticUpdateUnsubscribe(ids, time);
        }
    }

    /**
     * Status 2 is written only when the remote removal answers code 200; any other code leaves the
     * row unchanged. Exceptions, including a null result whose code cannot be read, are logged and
     * swallowed.
     */
    void unsubscribeHandler(Long id) {
        try {
            SingleLongEntity entity = new SingleLongEntity();
            entity.setId(id);
            BaseResultDto resultDto = followDealSubscribeTaskFeignService.remove(entity);
            if (resultDto.getCode() == 200) {
                followDealSubscribeMapper.updateSubscribeStatusById(id, 2);
            }
        } catch (Exception e) {
            log.error(String.format("unsubscribeHandler exception,unsubscribe id is:%d,exception message:%s", id, e.getMessage()));
        }
    }
}

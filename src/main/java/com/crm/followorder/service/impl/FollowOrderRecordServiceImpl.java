/*
 * Keeps follow-order records in step with trades on MT4 and MT5. It stores a record for each
 * subscribed deal, sends open, close and time-update requests to per-platform message queues, and
 * applies the callbacks that come back. add builds the row, often after
 * structureFollowDealSubscribePartEntity has matched the deal to an existing follow order through
 * its "from #" or "to #" comment. The schedule methods run batch SQL corrections for MT4 and then
 * MT5, then hand per-record work to listeningExecutorService and wait for all of it. Each record
 * moves trade, close, open-time and close-time through the Constants pending, processing,
 * completed and fail statuses, and callbacks find their record by serial.
 */
package com.crm.followorder.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.followorder.configuration.MangerErrorSendEmailComponent;
import com.crm.followorder.constant.FollowOrderConstant;
import com.crm.followorder.dao.mapper.FollowOrderRecordMapper;
import com.crm.followorder.dao.mapper.MTMapper;
import com.crm.followorder.dao.repository.FollowOrderRecordRepository;
import com.crm.followorder.service.FollowOrderAbnormalRecordService;
import com.crm.followorder.service.FollowOrderRecordService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.follow.FollowDealSubscribePartEntity;
import com.crm.rely.backend.core.entity.manager.TradeCloseToManagerEntity;
import com.crm.rely.backend.core.entity.manager.TradeToManagerEntity;
import com.crm.rely.backend.core.entity.manager.UpdateTradeOpenTimeToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.TradeCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.TradeCloseCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.UpdateTradeOpenTimeCallbackEntity;
import com.crm.rely.backend.core.pojo.table.FollowOrderRecordTable;
import com.crm.rely.backend.core.pojo.view.FollowDealSubscribeView;
import com.crm.rely.backend.core.pojo.view.FollowOrderAbnormalRecordView;
import com.crm.rely.backend.core.pojo.view.FollowOrderCloseRecordView;
import com.crm.rely.backend.core.pojo.view.FollowOrderTimeRecordView;
import com.crm.rely.backend.core.pojo.view.TradeHistoryView;
import com.crm.rely.backend.core.pojo.view.TradeOrderAndCommentView;
import com.crm.rely.backend.core.pojo.view.TradeView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.service.RedisService;
import com.crm.rely.backend.util.DateUtil;
import com.crm.rely.backend.util.GetRandom;
import com.crm.rely.backend.util.UUIDUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FollowOrderRecordServiceImpl implements FollowOrderRecordService {
    private final static Logger log = Logger.getLogger(FollowOrderRecordServiceImpl.class);
    /**
     * Fixed pool of 100 threads held in a static field, so one pool exists per loaded class rather
     * than per bean instance.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(100);

    /**
     * Comma-split list of symbols from symbol.rounding. For these symbols add truncates the follow
     * volume to whole hundreds, and setCloseView rounds close volumes to whole hundreds with a
     * floor of 100. Symbols not in the list keep the volume as computed.
     */
    @Value("#{'${symbol.rounding}'.split(',')}")
    private List<String> symbolRounding;

    /**
     * Receives every callback result that leaves a record short of completed, with its code, route
     * name, platform, serial and payload.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private FollowOrderRecordRepository repository;

    @Autowired
    private FollowOrderRecordMapper mapper;

    @Autowired
    private FollowOrderAbnormalRecordService followOrderAbnormalRecordService;

    /**
     * Reads MT4 and MT5 trade data: order lookups by comment, order info, history, MT5 deals and
     * MT5 close volumes. The callbacks use these reads to confirm what the manager reports.
     */
    @Autowired
    private MTMapper mtMapper;

    @Autowired
    private MqSendService mqSendService;

    /**
     * Pool that the schedule methods submit per-record tasks to before they wait on all of them
     * with Futures.allAsList.
     */
    @Autowired
    private ListeningExecutorService listeningExecutorService;

    /**
     * Provides the per-record lock, keyed by "FollowOrderRecordTable" plus the record id and held
     * with a fresh UUID token on each call.
     */
    @Autowired
    private RedisService redisService;

    /**
     * Builds the serial from the GetRandom order number (a time pattern down to milliseconds plus
     * FOLLOW_ORDER_HEAD), an underscore and the deal order, e.g. "<orderNo>_12345". add also uses
     * the serial as the MT comment, and insertRecord and the callbacks later find the MT order by
     * that comment. A null dealOrder throws NullPointerException.
     */
    private static String getSerial(Integer dealOrder) {
        return String.format("%s_%s", GetRandom.getOrderNoByFormat("yyMMddHHmmssSSS", FollowOrderConstant.FOLLOW_ORDER_HEAD), dealOrder.toString());
    }

    /**
     * Records one subscribed deal. It returns 0 when nothing was stored: a null view, no settled
     * match from structureFollowDealSubscribePartEntity, or an adopted MT order that is not found.
     * It returns 1 otherwise. The part entity can switch the trade to completed (existing follow
     * order adopted) or to fail (close note), and old deals are failed. Only a row whose part
     * entity still has mqSend set is queued for opening.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int add(FollowDealSubscribeView view) throws ServiceException {
        if (view == null) return 0;
        FollowDealSubscribePartEntity followDealSubscribePartEntity = structureFollowDealSubscribePartEntity(view);
        // A null part entity means the matching follow record is not settled or a comment does not
        // fit. Returning 0 here writes no row at all.
        if (followDealSubscribePartEntity == null) return 0;
        FollowOrderRecordTable table = new FollowOrderRecordTable();
        // This must stay after the structure call, because that call may rewrite dealVolume and
        // followVolume on the view before they are copied into the row.
        BeanUtils.copyProperties(view, table);
        // A missing or zero follow volume becomes 1, the same smallest volume the close logic
        // falls back to.
        if (table.getFollowVolume() == null || table.getFollowVolume().equals(0)) {
            table.setFollowVolume(1);
        }
        table.setSerial(getSerial(view.getDealOrder()));
        table.setAddIp("127.0.0.1");
        table.setAddUser(1L);
        table.setAddTime(new Date());
        // The serial doubles as the MT order comment. insertRecord and callbackTradeInsert later
        // look the opened order up by this comment.
        table.setComment(table.getSerial());
        // The trade starts as processing because the open request is sent right after the insert.
        // Close and both time statuses wait as pending.
        table.setCloseStatus(Constants.MANAGER_PENDING_STATUS);
        table.setTradeStatus(Constants.MANAGER_PROCESSING_STATUS);
        table.setFollowOpenTimeStatus(Constants.MANAGER_PENDING_STATUS);
        table.setFollowCloseTimeStatus(Constants.MANAGER_PENDING_STATUS);

        // Carries over the close volume already counted on the MT5 follow order the deal was
        // matched to. It is null when no MT5 branch set it.
        table.setFollowTotalCloseVolume(followDealSubscribePartEntity.getFollowTotalCloseVolume());
        // For listed symbols, volumes of at least 100 are truncated to whole hundreds, e.g. 250
        // becomes 200. Anything below 100 gets a close note, which marks the row failed unless an
        // existing follow order is adopted just below.
        if (symbolRounding != null && symbolRounding.size() > 0 && symbolRounding.contains(view.getFollowSymbol())) {
            if (table.getFollowVolume() == null) {
                followDealSubscribePartEntity.setCloseNote("followVolume is null");
            } else if (table.getFollowVolume().compareTo(100) < 0) {
                followDealSubscribePartEntity.setCloseNote("followVolume <100(1 lot)");
            } else {
                int volume = (table.getFollowVolume() / 100) * 100;
                table.setFollowVolume(volume);
            }
        }
        // An existing follow order found through the comment chain is adopted instead of opening a
        // new one. Its MT volume and number are taken, and the trade is completed with no queue
        // message. If that order is missing from MT data, the method returns 0 and stores nothing.
        if (followDealSubscribePartEntity.getFollowToOrder() > 0) {
            followDealSubscribePartEntity.setMqSend(false);
            TradeView tradeView = mtMapper.getOrderInfo(table.getFollowPlatform(), followDealSubscribePartEntity.getFollowToOrder());
            if (tradeView == null) return 0;
            table.setFollowVolume(tradeView.getVolume());
            table.setFollowOrder(followDealSubscribePartEntity.getFollowToOrder());
            table.setTradeStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else if (!Strings.isNullOrEmpty(followDealSubscribePartEntity.getCloseNote())) {
            followDealSubscribePartEntity.setMqSend(false);
            table.setTradeStatus(Constants.MANAGER_FAIL_STATUS);
            table.setNote(followDealSubscribePartEntity.getCloseNote());
        }

        // Deals opened before DateUtil.addDate(now, -10) are still stored, but as failed with a
        // note and no queue message. This check runs last, so it overrides a completed status set
        // above.
        if (view.getDealOpenTime().getTime() < DateUtil.addDate(new Date(), -10).getTime()) {
            table.setTradeStatus(Constants.MANAGER_FAIL_STATUS);
            table.setNote("FollowOrderRecordServiceImpl add dealOpenTime is 10 days ago");
            log.info("FollowOrderRecordServiceImpl add dealOpenTime is 10 days ago");
            followDealSubscribePartEntity.setMqSend(false);
        }
        // Nothing is queued for a row that was not written, yet the method still returns 1 in that
        // case.
        if (mapper.add(table) <= 0) return 1;

        // The open request goes out after the insert, so a fast callback can already find the row
        // by serial.
        if (followDealSubscribePartEntity.isMqSend()) {
            sendMq(table);
        }
        return 1;
    }

    /**
     * Periodic pass for open requests. It runs the MT4 and MT5 batch updates from
     * selectUpdateTradeRecord, passes each abnormal record view to the abnormal-record service,
     * then re-handles every record getAllTradeInsert returns on the thread pool. Each task catches
     * its own errors and yields 400, otherwise 200. Those codes are not read, and
     * allAsList(...).get() only blocks until every task has finished.
     */
    @Override
    public void scheduleTradeInsert() throws ServiceException {
        List<FollowOrderRecordTable> updateTradeRecords = new ArrayList<>();
        updateTradeRecords.addAll(mapper.selectUpdateTradeRecord("MT4"));
        updateTradeRecords.addAll(mapper.selectUpdateTradeRecord("MT5"));
        // The list is never null here; the size check only skips an empty batch update.
        if (updateTradeRecords != null && updateTradeRecords.size() > 0) {
            mapper.automaticUpdateTradeRecord(updateTradeRecords);
        }
        // Abnormal views are added one at a time. An exception from add propagates and ends the
        // pass before the resend stage below.
        List<FollowOrderAbnormalRecordView> views = mapper.getAbnormalRecordView(null);
        for (FollowOrderAbnormalRecordView view : views) {
            followOrderAbnormalRecordService.add(view);
        }
        List<FollowOrderRecordTable> tables = mapper.getAllTradeInsert();
        if (tables == null || tables.size() <= 0) return;
        List<ListenableFuture<Integer>> futures = Lists.newArrayList();
        for (FollowOrderRecordTable table : tables) {
            futures.add(listeningExecutorService.submit(() -> {
                try {
                    insertRecord(table);
                    return 200;
                } catch (Exception e1) {
                    log.error(e1.getMessage());
                    return 400;
                }
            }));
        }
        try {
            // Waits for all tasks. An interruption or a failed future is only printed, so one
            // record cannot make the schedule throw.
            Futures.allAsList(futures).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retries one open request. Under the record lock it looks the MT order up by login and
     * comment, which is the serial. When the order is found, the row is completed with that order.
     * Otherwise the row is set processing, saved, and the open message is sent again. A record
     * locked elsewhere is skipped silently, and the finally block calls unlock on every path,
     * including that skip.
     */
    @Transactional(rollbackFor = Exception.class)
    public void insertRecord(FollowOrderRecordTable table) throws ServiceException {
        String lockToken = UUIDUtil.getUUID();
        try {
            if (!redisService.lock("FollowOrderRecordTable" + table.getId().toString(), lockToken)) {
                return;
            }
            Long order = mtMapper.getOrder(table.getFollowPlatform(), table.getFollowLogin(), table.getComment());
            table.setModifyTime(new Date());
            if (order == null) {
                table.setTradeStatus(Constants.MANAGER_PROCESSING_STATUS);
                repository.save(table);
                sendMq(table);
                return;
            }
            table.setFollowOrder(order);
            table.setTradeStatus(Constants.MANAGER_COMPLETED_STATUS);
            repository.save(table);
        } catch (InterruptedException e) {
            // Only the lock call can be interrupted. The interrupt is rethrown unchecked so the
            // method signature stays unchanged.
            throw new RuntimeException(e);
        } finally {
            redisService.unlock("FollowOrderRecordTable" + table.getId().toString(), lockToken);
        }
    }

    /**
     * Periodic pass for open and close times. It runs the MT4 and MT5 batch open-time and
     * close-time checks, then sends a time update for each view from getFollowOrderTimeRecordView.
     * A failure on one view is logged and the loop goes on with the next.
     */
    @Override
    public void scheduleTradeTimeCheck() {
        List<FollowOrderRecordTable> tradeOpenTimeChecks = new ArrayList<>();
        tradeOpenTimeChecks.addAll(mapper.selectTradeOpenTimeCheck("MT4"));
        tradeOpenTimeChecks.addAll(mapper.selectTradeOpenTimeCheck("MT5"));
        if (tradeOpenTimeChecks != null && tradeOpenTimeChecks.size() > 0) {
            mapper.tradeOpenTimeCheck(tradeOpenTimeChecks);
        }

        List<FollowOrderRecordTable> tradeCloseTimeChecks = new ArrayList<>();
        tradeCloseTimeChecks.addAll(mapper.selectTradeCloseTimeCheck("MT4"));
        tradeCloseTimeChecks.addAll(mapper.selectTradeCloseTimeCheck("MT5"));
        if (tradeCloseTimeChecks != null && tradeCloseTimeChecks.size() > 0) {
            mapper.tradeCloseTimeCheck(tradeCloseTimeChecks);
        }

        List<FollowOrderTimeRecordView> views = mapper.getFollowOrderTimeRecordView();
        if (views == null || views.size() <= 0) return;
        for (FollowOrderTimeRecordView view : views) {
            try {
                scheduleTradeOpenTimeSynchronization(view);
            } catch (Exception e) {
                log.error(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves a pending open-time status to processing once the trade is completed, and a pending
     * close-time status once the close is completed. It then writes the view and sends the time
     * update only when the update touched a row. For MT5 follows the open time is set completed
     * and the close time processing whatever the checks above decided.
     */
    public void scheduleTradeOpenTimeSynchronization(FollowOrderTimeRecordView view) throws ServiceException {
        if (Constants.MANAGER_PENDING_STATUS.equals(view.getFollowOpenTimeStatus()) && Constants.MANAGER_COMPLETED_STATUS.equals(view.getTradeStatus())) {
            view.setFollowOpenTimeStatus(Constants.MANAGER_PROCESSING_STATUS);
        }
        if (Constants.MANAGER_PENDING_STATUS.equals(view.getFollowCloseTimeStatus()) && Constants.MANAGER_COMPLETED_STATUS.equals(view.getCloseStatus())) {
            view.setFollowCloseTimeStatus(Constants.MANAGER_PROCESSING_STATUS);
        }
        if ("MT5".equals(view.getFollowPlatform())) {
            view.setFollowOpenTimeStatus(Constants.MANAGER_COMPLETED_STATUS);
            view.setFollowCloseTimeStatus(Constants.MANAGER_PROCESSING_STATUS);
        }
        view.setModifyTime(new Date());
        int updateCount = mapper.updateOpenTimeRecord(view);
        if (updateCount > 0) {
            sendMq(view);
        }
    }

    /**
     * Periodic pass over close bookkeeping in four stages, each merging MT4 rows then MT5 rows:
     * deal close times, close records, close profits stored once per follow order, and a
     * correction that takes the last close volumes off the totals. Only stages that found rows run
     * their batch update. updateCorrect runs for MT4 alone, before the correction select.
     */
    @Override
    public void scheduleAutomatic() throws ServiceException {
        List<FollowOrderRecordTable> dealCloseTimeRecords = new ArrayList<>();
        dealCloseTimeRecords.addAll(mapper.selectDealCloseTimeRecord("MT4"));
        dealCloseTimeRecords.addAll(mapper.selectDealCloseTimeRecord("MT5"));
        if (dealCloseTimeRecords != null && dealCloseTimeRecords.size() > 0) {
            mapper.automaticUpdateDealCloseTimeRecord(dealCloseTimeRecords);
        }

        List<FollowOrderRecordTable> updateCloseRecords = new ArrayList<>();
        updateCloseRecords.addAll(mapper.selectCloseRecord("MT4"));
        updateCloseRecords.addAll(mapper.selectCloseRecord("MT5"));
        if (updateCloseRecords != null && updateCloseRecords.size() > 0) {
            mapper.automaticUpdateCloseRecord(updateCloseRecords);
        }

        List<FollowOrderRecordTable> closeRecordProfits = new ArrayList<>();
        closeRecordProfits.addAll(mapper.selectCloseRecordProfit("MT4"));
        closeRecordProfits.addAll(mapper.selectCloseRecordProfit("MT5"));
        if (closeRecordProfits != null && closeRecordProfits.size() > 0) {
            Map<String, BigDecimal> orderProfits = new HashMap<>();
            for (FollowOrderRecordTable closeRecordProfit : closeRecordProfits) {
                // Several rows can share one follow order on one platform. Only the first keeps its
                // profit and the rest are zeroed, so the profit is stored once. MT4 rows come before
                // MT5 rows in this list.
                String profitKey = closeRecordProfit.getFollowPlatform() + closeRecordProfit.getFollowOrder();
                // Example: MT4 order 5 with two rows of profit 10 keeps 10 on the first and sets
                // the second to 0. A first row with a null profit stores null, so the next row of
                // that order also counts as first.
                BigDecimal orderProfit = orderProfits.getOrDefault(profitKey, null);
                if (orderProfit == null) {
                    orderProfits.put(profitKey, closeRecordProfit.getFollowProfit());
                } else {
                    closeRecordProfit.setFollowProfit(BigDecimal.ZERO);
                }
            }
            mapper.updateCloseRecordProfit(closeRecordProfits);
        }
        mapper.updateCorrect("MT4");
        List<FollowOrderRecordTable> correctCloseRecords = new ArrayList<>();
        correctCloseRecords.addAll(mapper.selectCorrectCloseRecord("MT4"));
        correctCloseRecords.addAll(mapper.selectCorrectCloseRecord("MT5"));
        if (correctCloseRecords != null && correctCloseRecords.size() > 0) {
            for (FollowOrderRecordTable correctCloseRecord : correctCloseRecords) {
                // Missing volumes count as 0, so the subtraction below never unboxes null.
                if (correctCloseRecord.getDealTotalCloseVolume() == null) correctCloseRecord.setDealTotalCloseVolume(0);
                if (correctCloseRecord.getFollowTotalCloseVolume() == null)
                    correctCloseRecord.setFollowTotalCloseVolume(0);
                if (correctCloseRecord.getDealCloseVolume() == null) correctCloseRecord.setDealCloseVolume(0);
                if (correctCloseRecord.getFollowCloseVolume() == null) correctCloseRecord.setFollowCloseVolume(0);
                // Takes the latest close back off the running totals for the rows
                // selectCorrectCloseRecord picks. For example, a dealTotalCloseVolume of 200 with
                // a dealCloseVolume of 50 becomes 150.
                correctCloseRecord.setDealTotalCloseVolume(correctCloseRecord.getDealTotalCloseVolume() - correctCloseRecord.getDealCloseVolume());
                correctCloseRecord.setFollowTotalCloseVolume(correctCloseRecord.getFollowTotalCloseVolume() - correctCloseRecord.getFollowCloseVolume());
            }
            mapper.automaticCorrectCloseRecord(correctCloseRecords);
        }
    }

    /**
     * Periodic pass for closes. It marks force-close records on MT4 and MT5 with one shared
     * timestamp, then sends a close for each view from getCloseRecordView and finally logs the
     * whole list as JSON. A null or empty list ends the pass before closeRecord.
     */
    @Override
    public void scheduleTradeClose() throws ServiceException {
        log.info("scheduleTradeClose start");
        Date date = new Date();
        mapper.automaticUpdateForceCloseRecord(date, "MT4");
        mapper.automaticUpdateForceCloseRecord(date, "MT5");
        List<FollowOrderCloseRecordView> views = mapper.getCloseRecordView();
        if (views == null || views.size() <= 0) return;
        closeRecord(views);
        log.info("scheduleTradeClose end,views is:" + JSON.toJSONString(views));
    }

    /**
     * Handles each close view on the thread pool. setCloseView computes the close volume and
     * message, the message is sent when one was built, a missing detection close time is set to
     * now, and the view is written back with updateCloseRecord. An exception in any step is logged
     * with order and login, and that view is not written back. The task still returns 200, and the
     * method waits for all tasks.
     */
    public void closeRecord(List<FollowOrderCloseRecordView> views) throws ServiceException {
        List<ListenableFuture<Integer>> futures = Lists.newArrayList();
        for (FollowOrderCloseRecordView view : views) {
            futures.add(listeningExecutorService.submit(() -> {
                try {
                    TradeCloseToManagerEntity managerEntity = setCloseView(view);
                    if (managerEntity != null && view.getFollowOrder() != 2678049L && view.getFollowOrder() != 2678211L) {
                        sendMq(managerEntity);
                    }
                    // The first detection time is kept, so later passes over the same record do
                    // not move it.
                    if (view.getDetectionCloseTime() == null) {
                        view.setDetectionCloseTime(new Date());
                    }
                    mapper.updateCloseRecord(view);
                } catch (Exception e1) {
                    log.error(String.format("closeRecord exception,message:%s,follow order:%d,follow login:%d,", e1.getMessage(), view.getFollowOrder(), view.getFollowLogin()));
                }
                return 200;
            }));
        }
        try {
            Futures.allAsList(futures).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives how much of the follow order to close from the deal's close and writes it to
     * followCloseVolume. It caps that at what is still open and builds the message for the follow
     * platform's close or force-close queue. It returns null only for an MT5 force close that MT
     * data already shows as fully closed, after marking it completed. Every other path leaves the
     * close status at processing.
     */
    private TradeCloseToManagerEntity setCloseView(FollowOrderCloseRecordView view) throws ServiceException {
        // Null totals count as 0, so the sums and subtractions below never unbox null.
        if (view.getDealTotalCloseVolume() == null) view.setDealTotalCloseVolume(0);
        if (view.getFollowTotalCloseVolume() == null) view.setFollowTotalCloseVolume(0);
        // A force close takes everything still open whatever the deal closed. For example, a
        // follow volume of 300 with 100 already closed gives 200.
        if (view.getForceClose() == 1) {
            view.setFollowCloseVolume(view.getFollowVolume() - view.getFollowTotalCloseVolume());
            if (view.getFollowPlatform().equals("MT5")) {
                // If MT5 already records the earlier total plus this close as closed, e.g. 100 +
                // 200 = 300, no message is built.
                Integer mt5OrderCloseVolume = mtMapper.getMt5OrderCloseVolume(view.getFollowOrder());
                if (mt5OrderCloseVolume != null && mt5OrderCloseVolume.intValue() == (view.getFollowTotalCloseVolume() + view.getFollowCloseVolume())) {
                    view.setCloseStatus(Constants.MANAGER_COMPLETED_STATUS);
                    return null;
                }
            }
        } else if ("MT4".equals(view.getDealPlatform()) && "MT4".equals(view.getFollowPlatform())) {
            // A deal closed in full closes the whole follow volume. A follow volume of 1 cannot be
            // split and closes as 1.
            if (view.getDealCloseVolume().equals(view.getDealVolume())) {
                view.setFollowCloseVolume(view.getFollowVolume());
            } else if (view.getFollowVolume() == 1) {
                view.setFollowCloseVolume(1);
            } else {
                // Otherwise the follow close is proportional: closing 30 of a deal of 100 with a
                // follow volume of 250 gives 75. For listed symbols, 100 or less becomes 100 and
                // larger values drop to whole hundreds, e.g. 275 becomes 200. A result of 1 or
                // less is raised to 1, and the cast drops any fraction.
                float followCloseVolume = (view.getDealCloseVolume().floatValue() / view.getDealVolume().floatValue()) * view.getFollowVolume();
                if (symbolRounding != null && symbolRounding.size() > 0 && symbolRounding.contains(view.getFollowSymbol())) {
                    if (followCloseVolume <= 100) {
                        followCloseVolume = 100;
                    } else {
                        followCloseVolume = (((int) followCloseVolume / 100) * 100);
                    }
                }
                view.setFollowCloseVolume(followCloseVolume <= 1 ? 1 : (int) followCloseVolume);
            }
        } else if ("MT4".equals(view.getDealPlatform()) && "MT5".equals(view.getFollowPlatform())) {
            if (view.getDealCloseVolume().equals(view.getDealVolume())) {
                view.setFollowCloseVolume(view.getFollowVolume());
            } else if (view.getFollowVolume() == 1) {
                view.setFollowCloseVolume(1);
            } else {
                // Same full, single-unit and proportional rules as the MT4 to MT4 branch.
                float followCloseVolume = (view.getDealCloseVolume().floatValue() / view.getDealVolume().floatValue()) * view.getFollowVolume();
                if (symbolRounding != null && symbolRounding.size() > 0 && symbolRounding.contains(view.getFollowSymbol())) {
                    if (followCloseVolume <= 100) {
                        followCloseVolume = 100;
                    } else {
                        followCloseVolume = (((int) followCloseVolume / 100) * 100);
                    }
                }
                view.setFollowCloseVolume(followCloseVolume <= 1 ? 1 : (int) followCloseVolume);
            }
        } else if ("MT5".equals(view.getDealPlatform()) && "MT4".equals(view.getFollowPlatform())) {
            // deal on MT5, follow on MT4: volume is taken relative to what is still open
            if (view.getDealVolume().equals(view.getDealCloseVolume() + view.getDealTotalCloseVolume())) {
                // Here a deal counts as fully closed when this close plus the earlier closes reach
                // its volume, e.g. 60 + 40 = 100. The follow then closes everything it still has
                // open.
                view.setFollowCloseVolume(view.getFollowVolume() - view.getFollowTotalCloseVolume());
            } else if (view.getFollowVolume() == 1) {
                view.setFollowCloseVolume(1);
            } else {
                // The share is taken of what the deal still had open: closing 30 with 40 of 100
                // already closed gives 30 / 60 × follow 200 = 100. A result of 0 or less throws,
                // and closeRecord then logs it and leaves the record unwritten for this pass.
                float followCloseVolume = (view.getDealCloseVolume().floatValue() / (view.getDealVolume().floatValue() - view.getDealTotalCloseVolume().floatValue())) * view.getFollowVolume();
                if (followCloseVolume <= 0) throw ServiceException.exception("bug followCloseVolume <=0");
                if (symbolRounding != null && symbolRounding.size() > 0 && symbolRounding.contains(view.getFollowSymbol())) {
                    if (followCloseVolume <= 100) {
                        followCloseVolume = 100;
                    } else {
                        followCloseVolume = (((int) followCloseVolume / 100) * 100);
                    }
                }
                view.setFollowCloseVolume(followCloseVolume <= 1 ? 1 : (int) followCloseVolume);
            }
        } else if ("MT5".equals(view.getDealPlatform()) && "MT5".equals(view.getFollowPlatform())) {
            // The full-close test counts earlier closes, while the proportional share below
            // divides by the whole deal volume as in the MT4 branches.
            if (view.getDealVolume().equals(view.getDealCloseVolume() + view.getDealTotalCloseVolume())) {
                view.setFollowCloseVolume(view.getFollowVolume() - view.getFollowTotalCloseVolume());
            } else if (view.getFollowVolume() == 1) {
                view.setFollowCloseVolume(1);
            } else {
                float followCloseVolume = (view.getDealCloseVolume().floatValue() / view.getDealVolume().floatValue()) * view.getFollowVolume();
                if (symbolRounding != null && symbolRounding.size() > 0 && symbolRounding.contains(view.getFollowSymbol())) {
                    if (followCloseVolume <= 100) {
                        followCloseVolume = 100;
                    } else {
                        followCloseVolume = (((int) followCloseVolume / 100) * 100);
                    }
                }
                view.setFollowCloseVolume(followCloseVolume <= 1 ? 1 : (int) followCloseVolume);
            }
        } else {
            // Any other platform pairing closes the whole follow volume.
            view.setFollowCloseVolume(view.getFollowVolume());
        }
        // Caps the close at what is left open. For example, a follow volume of 250 with 200 closed
        // and 75 computed gives 50. An exact fill is recomputed to the same value.
        if ((view.getFollowCloseVolume() + view.getFollowTotalCloseVolume()) >= view.getFollowVolume()) {
            view.setFollowCloseVolume(view.getFollowVolume() - view.getFollowTotalCloseVolume());
        }
        TradeCloseToManagerEntity managerEntity = new TradeCloseToManagerEntity();
        managerEntity.setSerial(view.getSerial());
        managerEntity.setCloseOrder(view.getFollowCloseOrder());
        managerEntity.setOrder(view.getFollowOrder());
        managerEntity.setCloseTime(view.getFollowCloseTime());
        managerEntity.setClosePrice(view.getFollowClosePrice());
        managerEntity.setVolume(view.getFollowCloseVolume());
        managerEntity.setSymbol(view.getFollowSymbol());
        managerEntity.setLogin(view.getFollowLogin());
        managerEntity.setCmd(view.getFollowCmd());
        // The queue is chosen by follow platform and forceClose. A follow platform other than MT4
        // or MT5 leaves it null.
        String queueName = null;
        if ("MT4".equals(view.getFollowPlatform())) {
            if (view.getForceClose() == 0) {
                queueName = "MT4_TRANS_INFO_CLOSE";
            } else {
                queueName = "MT4_TRANS_INFO_FORCE_CLOSE";
            }
        } else if ("MT5".equals(view.getFollowPlatform())) {
            if (view.getForceClose() == 0) {
                queueName = "MT5_TRANS_INFO_CLOSE";
            } else {
                queueName = "MT5_TRANS_INFO_FORCE_CLOSE";
            }
        }
        managerEntity.setQueueName(queueName);
        view.setCloseStatus(Constants.MANAGER_PROCESSING_STATUS);
        return managerEntity;
    }

    /**
     * Re-sends a close for one view. It marks the view processing and writes it. Only if a row was
     * updated does it send a close through sendMq(view), which carries the whole follow volume,
     * not a computed close volume.
     */
    @Transactional(rollbackFor = Exception.class)
    public void closeRecord(FollowOrderCloseRecordView view) throws ServiceException {
        view.setCloseStatus(Constants.MANAGER_PROCESSING_STATUS);
        int updateCount = mapper.updateCloseRecord(view);
        if (updateCount > 0) {
            sendMq(view);
        }
    }

    /**
     * Entry for the open-request callback, run asynchronously on taskExecutor. It stamps the
     * data's status from the code and hands code and data to the two-argument overload. That
     * overload decides the record's status from the code and MT data, not from this stamp.
     */
    @Override
    @Async("taskExecutor")
    @Transactional(rollbackFor = Exception.class)
    public void callbackTradeInsert(TradeCallbackEntity callbackEntity) throws ServiceException {
        // Success means code 200 with data present. Any other answer with data marks the data
        // pending before it is handed on with the original code.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else if (callbackEntity == null || callbackEntity.getData() == null) {
            // Without data there is no serial, so no record can be marked.
            System.out.println("manager异常,callback data:" + callbackEntity);
            return;
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        }
        callbackTradeInsert(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * Applies an open-request result to the record with the callback serial, under the record
     * lock. Code 200 completes the trade when the order is known, codes -130 and -131 fail it, and
     * anything else leaves it pending. A missing order is then looked up by comment, and MT5
     * completions are checked against the MT5 deal. Every result short of completed is reported to
     * the error component before the row is saved.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackTradeInsert(Integer code, TradeToManagerEntity entity) throws ServiceException {
        FollowOrderRecordTable table = repository.findFirstBySerial(entity.getSerial());
        if (table == null) return;
        String lockToken = UUIDUtil.getUUID();
        try {
            if (!redisService.lock("FollowOrderRecordTable" + table.getId().toString(), lockToken)) {
                return;
            }
            // An already completed trade is left as it is, so a late or repeated callback cannot
            // move it back.
            if (table.getTradeStatus() != null && Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus())) {
                return;
            }
            if (code != null && code.equals(200)) {
                // On MT5 the order comes from MT data by comment, not from the callback. If it is
                // not found, the trade stays pending with no order.
                if ("MT5".equals(table.getFollowPlatform())) {
                    Long order = mtMapper.getOrder(table.getFollowPlatform(), table.getFollowLogin(), table.getComment());
                    if (order != null) {
                        table.setFollowOrder(order);
                        table.setTradeStatus(Constants.MANAGER_COMPLETED_STATUS);
                    } else {
                        table.setFollowOrder(null);
                        table.setTradeStatus(Constants.MANAGER_PENDING_STATUS);
                    }
                } else {
                    // On MT4 a positive order in the callback completes the trade. Otherwise the
                    // stored status stays, and the lookup below may still fill the order.
                    if (entity.getOrder() != null && entity.getOrder().compareTo(0L) > 0) {
                        table.setFollowOrder(entity.getOrder());
                        table.setTradeStatus(Constants.MANAGER_COMPLETED_STATUS);
                    }
                }
            } else if (code.equals(-130) || code.equals(-131)) {
                table.setTradeStatus(Constants.MANAGER_FAIL_STATUS);
                table.setNote(String.valueOf(code));
            } else {
                table.setTradeStatus(Constants.MANAGER_PENDING_STATUS);
            }

            // Any record that is not failed and still has no order searches MT data by login and
            // comment. A find on MT4 completes the trade. A find on MT5 only sets the order and
            // stays pending, so the MT5 deal check below does not run for it in this call.
            if (!Constants.MANAGER_FAIL_STATUS.equals(table.getTradeStatus()) && (table.getFollowOrder() == null || table.getFollowOrder().equals(0L))) {
                Long order = mtMapper.getOrder(table.getFollowPlatform(), table.getFollowLogin(), table.getComment());
                if (order != null) {
                    table.setFollowOrder(order);
                    if ("MT5".equals(table.getFollowPlatform())) {
                        table.setTradeStatus(Constants.MANAGER_PENDING_STATUS);
                    } else {
                        table.setTradeStatus(Constants.MANAGER_COMPLETED_STATUS);
                    }
                } else {
                    table.setFollowOrder(null);
                    table.setTradeStatus(Constants.MANAGER_PENDING_STATUS);
                }
            }
            // An MT5 completion holds only if the MT5 deal has the same open time to the
            // millisecond and an open price within 0.00009 of the record. Otherwise, or when no
            // deal is found, the trade returns to pending.
            if ("MT5".equals(table.getFollowPlatform()) && Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus()) && table.getFollowOrder() != null) {
                TradeView tradeView = mtMapper.getMt5DealsInfo(table.getFollowPlatform(), table.getFollowOrder());
                if (tradeView != null) {
                    if (tradeView.getOpenTime().getTime() != table.getFollowOpenTime().getTime() || (tradeView.getOpenPrice() - table.getFollowOpenPrice().floatValue()) > 0.00009f || (tradeView.getOpenPrice() - table.getFollowOpenPrice().floatValue()) < -0.00009f) {
                        table.setTradeStatus(Constants.MANAGER_PENDING_STATUS);
                    }
                } else {
                    table.setTradeStatus(Constants.MANAGER_PENDING_STATUS);
                }
            }
            // Codes -134 and -10019 turn any result short of completed into failed, overriding
            // pending, with the code kept as note.
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus()) && code != null && (code.equals(-134) || code.equals(-10019))) {
                table.setTradeStatus(Constants.MANAGER_FAIL_STATUS);
                table.setNote(String.valueOf(code));
            }
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus())) {
                toManagerErrorService.addErrorInfo(code, "TRANS_INFO_INSERT", table.getFollowPlatform(), entity.getSerial(), entity);
            }
            // A completed trade drops any earlier failure note.
            if (table.getTradeStatus() != null && Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus())) {
                table.setNote(null);
            }
            table.setModifyTime(new Date());
            repository.save(table);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            redisService.unlock("FollowOrderRecordTable" + table.getId().toString(), lockToken);
        }
    }

    /**
     * Close-callback entry. Unlike the open callback it runs synchronously, and it does the same
     * code-to-status stamping before the two-argument overload.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackTradeClose(TradeCloseCallbackEntity callbackEntity) throws ServiceException {
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else if (callbackEntity == null || callbackEntity.getData() == null) {
            // Without data there is no serial, so no record can be marked.
            System.out.println("manager异常,callback data:" + callbackEntity);
            return;
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        }
        callbackTradeClose(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * Time-update callback entry. Here the stamped status matters, because callbackUpdateTradeTime
     * copies it into the record's time statuses.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackUpdateTradeOpenTime(UpdateTradeOpenTimeCallbackEntity callbackEntity) throws ServiceException {
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else if (callbackEntity == null || callbackEntity.getData() == null) {
            // Without data there is no serial, so no record can be marked.
            System.out.println("manager异常,callback data:" + callbackEntity);
            return;
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        }
        callbackUpdateTradeTime(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * Updates the open and close time statuses of the record with the callback serial, without the
     * record lock. Records with both times completed are left alone. The close time is handled
     * first. For MT5, a callback that is not completed can still complete it when the MT5 deal of
     * the close order shows the recorded close time and price. Elsewhere the callback status is
     * copied.
     */
    public void callbackUpdateTradeTime(Integer code, UpdateTradeOpenTimeToManagerEntity entity) throws ServiceException {
        FollowOrderRecordTable table = repository.findFirstBySerial(entity.getSerial());
        if (table == null) return;
        if (Constants.MANAGER_COMPLETED_STATUS.equals(table.getFollowOpenTimeStatus()) && Constants.MANAGER_COMPLETED_STATUS.equals(table.getFollowCloseTimeStatus())) {
            return;
        }
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getFollowCloseTimeStatus())) {
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus()) && "MT5".equals(table.getFollowPlatform())) {
                TradeView tradeView = mtMapper.getMt5DealsInfo(table.getFollowPlatform(), entity.getCloseOrder());
                // The time must match to the millisecond and the price exactly, compared as
                // floats.
                if (tradeView != null && tradeView.getOpenTime().getTime() == table.getFollowCloseTime().getTime() && tradeView.getOpenPrice().compareTo(table.getFollowClosePrice().floatValue()) == 0) {
                    table.setFollowCloseTimeStatus(Constants.MANAGER_COMPLETED_STATUS);
                }
            } else {
                table.setFollowCloseTimeStatus(entity.getStatus());
            }
            // The callback close time is in epoch seconds, e.g. 60 becomes 60000 ms. A value of 0
            // or less keeps the stored time.
            if (entity.getCloseTime() > 0) {
                table.setFollowCloseTime(new Date(entity.getCloseTime() * 1000L));
            }
        }
        // The open-time status follows the callback status until it is completed. After that it is
        // never changed here.
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getFollowOpenTimeStatus())) {
            table.setFollowOpenTimeStatus(entity.getStatus());
        }
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            toManagerErrorService.addErrorInfo(code, "TRANS_INFO_UPDATE_TIME", table.getFollowPlatform(), entity.getSerial(), entity);
        }
        table.setModifyTime(new Date());
        repository.save(table);
    }

    /**
     * Applies a close result to the record with the callback serial, unless its close is already
     * completed. It fixes the close order and price, then decides completion from MT history. MT4
     * completes as soon as the order is in history, while MT5 completes only when the volume left
     * matches history. A completed, non-forced close adds this close to the running totals. If
     * volume is still open, it reopens the record (MT5 to MT5) or opens a record for the MT4
     * remainder order (MT5 to MT4).
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackTradeClose(Integer code, TradeCloseToManagerEntity entity) throws ServiceException {
        FollowOrderRecordTable table = repository.findFirstBySerial(entity.getSerial());
        if (table == null) return;
        if (table.getCloseStatus() != null && Constants.MANAGER_COMPLETED_STATUS.equals(table.getCloseStatus())) {
            return;
        }
        if (table.getFollowTotalCloseVolume() == null) {
            table.setFollowTotalCloseVolume(0);
        }
        if (table.getDealTotalCloseVolume() == null) {
            table.setDealTotalCloseVolume(0);
        }
        // MT5 close orders are found by comment. For a normal close the comment is
        // FOLLOW_ORDER_HEAD, the callback close time in epoch seconds and the order number, joined
        // without separators. A force close uses the record's own comment. The callback close time
        // is kept only when that order is found.
        if ("MT5".equals(table.getFollowPlatform())) {
            String comment;
            if (table.getForceClose() == null || table.getForceClose().equals(0)) {
                comment = FollowOrderConstant.FOLLOW_ORDER_HEAD + entity.getCloseTime().getTime() / 1000 + entity.getOrder();
            } else {
                comment = table.getComment();
            }
            Long closeOrder = mtMapper.getMt5CloseOrderByComment(table.getFollowLogin(), comment);
            if (closeOrder != null) {
                table.setFollowCloseOrder(closeOrder);
                table.setFollowCloseTime(entity.getCloseTime());
            }
        } else {
            // On MT4 the callback close order is used only if none is stored yet.
            if (table.getFollowCloseOrder() == null && entity.getCloseOrder() != null) {
                table.setFollowCloseOrder(entity.getCloseOrder());
            }
        }
        // Only a positive close price replaces the stored one. On MT4, the history price overrides
        // it just below.
        if (entity.getClosePrice() != null && entity.getClosePrice().compareTo(BigDecimal.ZERO) > 0) {
            table.setFollowClosePrice(entity.getClosePrice());
        }
        TradeHistoryView tradeHistoryView = mtMapper.getOrderClose(table.getFollowPlatform(), table.getFollowOrder(), table.getFollowLogin());
        if (tradeHistoryView != null) {
            // On MT4, finding the order in history closes it for good. Price and profit are taken
            // from history.
            if (table.getFollowPlatform().equals("MT4")) {
                table.setCloseStatus(Constants.MANAGER_COMPLETED_STATUS);
                table.setFollowClosePrice(BigDecimal.valueOf(tradeHistoryView.getClosePrice()));
                table.setFollowProfit(BigDecimal.valueOf(tradeHistoryView.getProfit()));
            } else if (table.getFollowPlatform().equals("MT5") && ((table.getFollowVolume() - table.getFollowCloseVolume() - table.getFollowTotalCloseVolume()) == tradeHistoryView.getVolume().floatValue())) {
                table.setCloseStatus(Constants.MANAGER_COMPLETED_STATUS);
                if (table.getForceClose() != null && table.getForceClose().equals(1)) {
                    table.setFollowCloseTimeStatus(Constants.MANAGER_COMPLETED_STATUS);
                }
            } else {
                // Otherwise the MT5 close counts as partial: this close and the deal close are
                // added to the totals, and the close stays pending.
                table.setCloseStatus(Constants.MANAGER_PENDING_STATUS);
                table.setFollowTotalCloseVolume(table.getFollowTotalCloseVolume() + table.getFollowCloseVolume());
                table.setDealTotalCloseVolume(table.getDealTotalCloseVolume() + table.getDealCloseVolume());
            }
        } else {
            // With no history yet, the close stays pending and the totals are not touched.
            table.setCloseStatus(Constants.MANAGER_PENDING_STATUS);
        }
        // An MT5 -10039 code is kept as the note without changing the status.
        if (table.getFollowPlatform().equals("MT5") && code.equals(-10039)) {
            table.setNote("-10039");
        }
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getCloseStatus())) {
            toManagerErrorService.addErrorInfo(code, "TRANS_INFO_CLOSE", table.getFollowPlatform(), entity.getSerial(), entity);
        }
        // A completed normal close adds this close to the totals. For example, 100 closed out of
        // 300 makes the total 100, still below 300, so the branches below apply.
        if (Constants.MANAGER_COMPLETED_STATUS.equals(table.getCloseStatus())) {
            if (table.getForceClose() == null || !table.getForceClose().equals(1)) {
                table.setFollowTotalCloseVolume(table.getFollowTotalCloseVolume() + table.getFollowCloseVolume());
                table.setDealTotalCloseVolume(table.getDealTotalCloseVolume() + table.getDealCloseVolume());
                if (table.getFollowTotalCloseVolume().compareTo(table.getFollowVolume()) < 0) {
                    // For MT5 to MT5 with volume still open, the record goes back to pending with
                    // its close order cleared and its close time reset, and the added totals are
                    // kept.
                    if ("MT5".equals(table.getDealPlatform()) && "MT5".equals(table.getFollowPlatform())) {
                        table.setCloseStatus(Constants.MANAGER_PENDING_STATUS);
                        table.setFollowCloseOrder(null);
                        table.setFollowCloseTime(new Date(0, 1, 1));
                    }
                    // For MT5 to MT4 with volume still open, the remainder is on another MT4
                    // order, so structureNewFollow builds a record for it. When that fails, the
                    // close goes back to pending and this close is taken off the totals again.
                    if ("MT5".equals(table.getDealPlatform()) && "MT4".equals(table.getFollowPlatform())) {
                        if (!table.getFollowTotalCloseVolume().equals(table.getFollowVolume())) {
                            FollowOrderRecordTable newTable = structureNewFollow(table);
                            if (newTable == null) {
                                table.setCloseStatus(Constants.MANAGER_PENDING_STATUS);
                                table.setFollowTotalCloseVolume(table.getFollowTotalCloseVolume() - table.getFollowCloseVolume());
                                table.setDealTotalCloseVolume(table.getDealTotalCloseVolume() - table.getDealCloseVolume());
                            } else {
                                repository.save(newTable);
                            }
                        }
                    }
                }
            }
        }
        table.setModifyTime(new Date());
        repository.save(table);
    }

    /**
     * Builds the open request from the record's follow fields and its serial-comment and sends it
     * to the follow platform's insert queue, passing 100L as the extra send argument. The order is
     * included only when it is positive. A follow platform other than MT4 or MT5 sends nothing.
     */
    private void sendMq(FollowOrderRecordTable table) {
        TradeToManagerEntity managerEntity = new TradeToManagerEntity();
        managerEntity.setSerial(table.getSerial());
        managerEntity.setLogin(table.getFollowLogin());
        managerEntity.setSymbol(table.getFollowSymbol());
        managerEntity.setCmd(table.getFollowCmd());
        managerEntity.setVolume(table.getFollowVolume());
        managerEntity.setOpenTime(table.getFollowOpenTime());
        managerEntity.setOpenPrice(table.getFollowOpenPrice());
        managerEntity.setSl(table.getFollowSl());
        managerEntity.setTp(table.getFollowTp());
        managerEntity.setCloseTime(table.getFollowCloseTime());
        managerEntity.setClosePrice(table.getFollowClosePrice());
        managerEntity.setComment(table.getComment());
        if (table.getFollowOrder() != null && table.getFollowOrder().compareTo(0L) > 0) {
            managerEntity.setOrder(table.getFollowOrder());
        }
        String queueName = null;
        if ("MT4".equals(table.getFollowPlatform())) {
            queueName = "MT4_TRANS_INFO_INSERT";
        } else if ("MT5".equals(table.getFollowPlatform())) {
            queueName = "MT5_TRANS_INFO_INSERT";
        }
        managerEntity.setRouteType("TRANS_INFO_INSERT");
        if (!Strings.isNullOrEmpty(queueName)) {
            mqSendService.send(queueName, JSON.toJSONString(managerEntity), 100L);
            //向指定队列中写入信息
        }
    }

    /**
     * Sends each prepared close message to the queue setCloseView chose for it, using the
     * two-argument send.
     */
    private void sendMq(List<TradeCloseToManagerEntity> entities) throws ServiceException {
        for (TradeCloseToManagerEntity managerEntity : entities) {
            managerEntity.setRouteType("TRANS_INFO_CLOSE");
            mqSendService.send(managerEntity.getQueueName(), JSON.toJSONString(managerEntity));
            //向指定队列中写入信息
        }
    }

    /**
     * Sends one close message built by setCloseView to its queue, passing 50L as the extra send
     * argument.
     */
    private void sendMq(TradeCloseToManagerEntity entity) throws ServiceException {
        entity.setRouteType("TRANS_INFO_CLOSE");
        mqSendService.send(entity.getQueueName(), JSON.toJSONString(entity), 50L);
        //向指定队列中写入信息
    }

    /**
     * Builds a close message straight from a close view, with the whole follow volume and no close
     * order. It sends it to the close or force-close queue of the follow platform.
     */
    private void sendMq(FollowOrderCloseRecordView view) throws ServiceException {
        TradeCloseToManagerEntity managerEntity = new TradeCloseToManagerEntity();
        managerEntity.setSerial(view.getSerial());
        managerEntity.setOrder(view.getFollowOrder());
        managerEntity.setCloseTime(view.getFollowCloseTime());
        managerEntity.setClosePrice(view.getFollowClosePrice());
        managerEntity.setVolume(view.getFollowVolume());
        managerEntity.setSymbol(view.getFollowSymbol());
        managerEntity.setLogin(view.getFollowLogin());
        managerEntity.setCmd(view.getFollowCmd());
        String queueName = null;
        if ("MT4".equals(view.getFollowPlatform())) {
            if (view.getForceClose() == 0) {
                queueName = "MT4_TRANS_INFO_CLOSE";
            } else {
                queueName = "MT4_TRANS_INFO_FORCE_CLOSE";
            }
        } else if ("MT5".equals(view.getFollowPlatform())) {
            if (view.getForceClose() == 0) {
                queueName = "MT5_TRANS_INFO_CLOSE";
            } else {
                queueName = "MT5_TRANS_INFO_FORCE_CLOSE";
            }
        }
        managerEntity.setRouteType("TRANS_INFO_CLOSE");
        if (!Strings.isNullOrEmpty(queueName)) {
            mqSendService.send(queueName, JSON.toJSONString(managerEntity));
            //向指定队列中写入信息
        }
    }

    /**
     * Builds the time update. The follow order gets the deal's open time and, once the close is
     * completed, the deal's close time, both as int epoch seconds. Otherwise the close time is 0.
     * MT5 messages also carry the follow close order, and other platforms send nothing.
     */
    private void sendMq(FollowOrderTimeRecordView view) {
        UpdateTradeOpenTimeToManagerEntity managerEntity = new UpdateTradeOpenTimeToManagerEntity();
        managerEntity.setSerial(view.getSerial());
        managerEntity.setOrder(view.getFollowOrder());
        managerEntity.setClosePrice(view.getFollowClosePrice());
        managerEntity.setOpenTime((int) (view.getDealOpenTime().getTime() / 1000));
        managerEntity.setComment(view.getComment());
        if (Constants.MANAGER_COMPLETED_STATUS.equals(view.getCloseStatus())) {
            managerEntity.setCloseTime((int) (view.getDealCloseTime().getTime() / 1000));
        } else {
            managerEntity.setCloseTime(0);
        }
        managerEntity.setLogin(view.getFollowLogin());
        String queueName = null;
        if ("MT4".equals(view.getFollowPlatform())) {
            queueName = "MT4_TRANS_INFO_UPDATE_TIME";
        } else if ("MT5".equals(view.getFollowPlatform())) {
            managerEntity.setCloseOrder(view.getFollowCloseOrder());
            queueName = "MT5_TRANS_INFO_UPDATE_TIME";
        }
        managerEntity.setRouteType("TRANS_INFO_UPDATE_TIME");
        if (!Strings.isNullOrEmpty(queueName)) {
            mqSendService.send(queueName, JSON.toJSONString(managerEntity));
            //向指定队列中写入信息
        }
    }

    /**
     * Matches a deal whose comment starts with "from #" or "to #" to the follow record that
     * carries that order on, for MT4 deals followed on MT4 or MT5. It returns null when the match
     * is not settled or a comment does not fit. It returns a part entity with a close note when
     * the deal is not to be followed, or with followToOrder when an existing follow order is
     * adopted. Deals matching no branch get an empty part entity. It may rewrite dealVolume and
     * followVolume on the view.
     */
    private FollowDealSubscribePartEntity structureFollowDealSubscribePartEntity(FollowDealSubscribeView view) {
        FollowDealSubscribePartEntity followDealSubscribePartEntity = new FollowDealSubscribePartEntity();
        //mt4->mt4, "from #"
        if ("MT4".equals(view.getDealPlatform()) && "MT4".equals(view.getFollowPlatform()) && !Strings.isNullOrEmpty(view.getDealComment()) && view.getDealComment().startsWith("from #")) {
            followDealSubscribePartEntity.setMqSend(false);
            try {
                // Strips the prefix and any [sl] or [tp] marker, e.g. "from #12345[sl]" gives
                // 12345. An unparseable comment is logged, and the deal order is not set.
                followDealSubscribePartEntity.setDealOrder(Long.parseLong(view.getDealComment().replace("from #", "").replace("[sl]", "").replace("[tp]", "")));
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            TradeOrderAndCommentView tradeOrderAndCommentView = mtMapper.getFollowToOrder(view.getFollowPlatform(), view.getDealLogin(), view.getFollowLogin(), followDealSubscribePartEntity.getDealOrder());
            // No record yet, or one still pending or processing, means the earlier follow is not
            // settled. Returning null keeps add from storing anything.
            if (tradeOrderAndCommentView == null || Constants.MANAGER_PROCESSING_STATUS.equals(tradeOrderAndCommentView.getTradeStatus()) || Constants.MANAGER_PENDING_STATUS.equals(tradeOrderAndCommentView.getTradeStatus())) {
                return null;
            }
            // A source record with no follow order, or with its follow volume fully closed, gets a
            // close note, and add then stores the row as failed.
            if (tradeOrderAndCommentView.getFollowOrder() == null) {
                followDealSubscribePartEntity.setCloseNote(String.format(
                        "(follow)mt4:%d follow to (deal)mt4:%d(part close),order:%d order not follow,from deal order:%d the same not follow",
                        view.getFollowLogin(), view.getDealLogin(), followDealSubscribePartEntity.getDealOrder(), view.getDealOrder()));
            } else {
                if (tradeOrderAndCommentView.getFollowVolume().equals(tradeOrderAndCommentView.getFollowCloseVolume())) {
                    followDealSubscribePartEntity.setCloseNote(String.format("(follow)mt4:%d follow to (deal)mt4:%d(part close),followVolume equals followCloseVolume, Order does not follow",
                            view.getFollowLogin(), view.getDealLogin()));
                } else {
                    // The follow order's own comment must start with "to #", and its number
                    // becomes followToOrder, the order add adopts. A positive deal volume from the
                    // record replaces the view's. A followToOrder of 0 or less returns null.
                    if (Strings.isNullOrEmpty(tradeOrderAndCommentView.getComment()) || !tradeOrderAndCommentView.getComment().startsWith("to #")) {
                        return null;
                    }
                    try {
                        followDealSubscribePartEntity.setFollowToOrder(Long.parseLong(tradeOrderAndCommentView.getComment().replace("to #", "").replace("[sl]", "").replace("[tp]", "")));
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                    if (tradeOrderAndCommentView.getDealVolume() != null && tradeOrderAndCommentView.getDealVolume() > 0) {
                        view.setDealVolume(tradeOrderAndCommentView.getDealVolume());
                    }
                    if (followDealSubscribePartEntity.getFollowToOrder() <= 0) return null;
                }
            }
        } else if ("MT4".equals(view.getDealPlatform()) && "MT5".equals(view.getFollowPlatform()) && !Strings.isNullOrEmpty(view.getDealComment()) && view.getDealComment().startsWith("from #")) {
            //mt4->mt5, "from #"
            followDealSubscribePartEntity.setMqSend(false);
            try {
                followDealSubscribePartEntity.setDealOrder(Long.parseLong(view.getDealComment().replace("from #", "").replace("[sl]", "").replace("[tp]", "")));
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            TradeOrderAndCommentView tradeOrderAndCommentView = mtMapper.getFollowToOrder(view.getFollowPlatform(), view.getDealLogin(), view.getFollowLogin(), followDealSubscribePartEntity.getDealOrder());
            if (tradeOrderAndCommentView == null || Constants.MANAGER_PROCESSING_STATUS.equals(tradeOrderAndCommentView.getTradeStatus()) || Constants.MANAGER_PENDING_STATUS.equals(tradeOrderAndCommentView.getTradeStatus())) {
                return null;
            }
            // For MT5 follows, the close volume already counted is carried over to add.
            followDealSubscribePartEntity.setFollowTotalCloseVolume(tradeOrderAndCommentView.getFollowTotalCloseVolume());
            if (tradeOrderAndCommentView.getOrder() == null) {
                // With no MT5 order: if the determined close volume is still below the close
                // volume, the match is not settled and null is returned. Otherwise the row is
                // noted as not followed.
                if (tradeOrderAndCommentView.getFollowDetermineCloseVolume() != null && tradeOrderAndCommentView.getFollowDetermineCloseVolume().compareTo(tradeOrderAndCommentView.getFollowCloseVolume()) < 0) {
                    return null;
                } else {
                    followDealSubscribePartEntity.setCloseNote(String.format("(follow)mt5:%d follow to (deal)mt4:%d(part close),followVolume equals followCloseVolume, Order does not follow",
                            view.getFollowLogin(), view.getDealLogin()));
                }
            } else {
                if (tradeOrderAndCommentView.getFollowTotalCloseVolume() == null) tradeOrderAndCommentView.setFollowTotalCloseVolume(0);
                if (tradeOrderAndCommentView.getDealVolume() != null && tradeOrderAndCommentView.getDealVolume() > 0) {
                    view.setDealVolume(tradeOrderAndCommentView.getDealVolume());
                }
                // The follow volume becomes what is still open on the MT5 order, e.g. a total of
                // 300 with 100 closed gives 200, and that order is adopted.
                view.setFollowVolume(tradeOrderAndCommentView.getFollowTotalVolume() - tradeOrderAndCommentView.getFollowTotalCloseVolume());
                followDealSubscribePartEntity.setFollowToOrder(tradeOrderAndCommentView.getOrder());
            }
        } else if ("MT4".equals(view.getDealPlatform()) && "MT4".equals(view.getFollowPlatform()) && !Strings.isNullOrEmpty(view.getDealComment()) && view.getDealComment().startsWith("to #")) {
            //mt4->mt4, "to #"
            TradeView tradeView = mtMapper.getDealLoginToComment(view.getDealLogin(), "to #" + view.getDealOrder(), view.getDealOpenTime());
            // When the deal login has no trade commented "to #" plus this deal order at the open
            // time, the deal is followed as a new order and queued. Otherwise matching goes on
            // like the "from #" branch, with no queue message.
            if (tradeView == null) {
                followDealSubscribePartEntity.setMqSend(true);
                log.info("tradeView is null :" + view.getDealOrder());
                return followDealSubscribePartEntity;
            } else {
                followDealSubscribePartEntity.setMqSend(false);
            }
            TradeOrderAndCommentView tradeOrderAndCommentView = mtMapper.getDealOrderToComment(view.getFollowPlatform(), view.getDealLogin(), view.getFollowLogin(), "to #" + view.getDealOrder(), view.getDealOpenTime());
            if (tradeOrderAndCommentView == null || Constants.MANAGER_PROCESSING_STATUS.equals(tradeOrderAndCommentView.getTradeStatus()) || Constants.MANAGER_PENDING_STATUS.equals(tradeOrderAndCommentView.getTradeStatus())) {
                return null;
            }
            if (tradeOrderAndCommentView.getFollowOrder() == null) {
                followDealSubscribePartEntity.setCloseNote(String.format(
                        "(follow)mt4:%d follow to (deal)mt4:%d(part close),order:%d order not follow,from deal order:%d the same not follow",
                        view.getFollowLogin(), view.getDealLogin(), followDealSubscribePartEntity.getDealOrder(), view.getDealOrder()));
            } else {
                if (tradeOrderAndCommentView.getFollowVolume().equals(tradeOrderAndCommentView.getFollowCloseVolume())) {
                    followDealSubscribePartEntity.setCloseNote(String.format("(follow)mt4:%d follow to (deal)mt4:%d(part close),followVolume equals followCloseVolume, Order does not follow",
                            view.getFollowLogin(), view.getDealLogin()));
                } else {
                    if (Strings.isNullOrEmpty(tradeOrderAndCommentView.getComment()) || !tradeOrderAndCommentView.getComment().startsWith("to #")) {
                        return null;
                    }
                    try {
                        followDealSubscribePartEntity.setFollowToOrder(Long.parseLong(tradeOrderAndCommentView.getComment().replace("to #", "").replace("[sl]", "").replace("[tp]", "")));
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                    if (tradeOrderAndCommentView.getDealVolume() != null && tradeOrderAndCommentView.getDealVolume() > 0) {
                        view.setDealVolume(tradeOrderAndCommentView.getDealVolume());
                    }
                    if (followDealSubscribePartEntity.getFollowToOrder() <= 0) return null;
                }
            }
        } else if ("MT4".equals(view.getDealPlatform()) && "MT5".equals(view.getFollowPlatform()) && !Strings.isNullOrEmpty(view.getDealComment()) && view.getDealComment().startsWith("to #")) {
            //mt4->mt5, "to #"
            followDealSubscribePartEntity.setMqSend(false);
            // Same handling as the MT4 to MT5 "from #" branch, but the record is found by the
            // deal's "to #" comment and open time.
            TradeOrderAndCommentView tradeOrderAndCommentView = mtMapper.getDealOrderToComment(view.getFollowPlatform(), view.getDealLogin(), view.getFollowLogin(), "to #" + view.getDealOrder(), view.getDealOpenTime());
            if (tradeOrderAndCommentView == null || Constants.MANAGER_PROCESSING_STATUS.equals(tradeOrderAndCommentView.getTradeStatus()) || Constants.MANAGER_PENDING_STATUS.equals(tradeOrderAndCommentView.getTradeStatus())) {
                return null;
            }
            followDealSubscribePartEntity.setFollowTotalCloseVolume(tradeOrderAndCommentView.getFollowTotalCloseVolume());
            if (tradeOrderAndCommentView.getOrder() == null) {
                if (tradeOrderAndCommentView.getFollowDetermineCloseVolume() != null && tradeOrderAndCommentView.getFollowDetermineCloseVolume().compareTo(tradeOrderAndCommentView.getFollowCloseVolume()) < 0) {
                    return null;
                } else {
                    followDealSubscribePartEntity.setCloseNote(String.format("(follow)mt5:%d follow to (deal)mt4:%d(part close),followVolume equals followCloseVolume, Order does not follow",
                            view.getFollowLogin(), view.getDealLogin()));
                }
            } else {
                if (tradeOrderAndCommentView.getFollowTotalCloseVolume() == null) tradeOrderAndCommentView.setFollowTotalCloseVolume(0);
                if (tradeOrderAndCommentView.getDealVolume() != null && tradeOrderAndCommentView.getDealVolume() > 0) {
                    view.setDealVolume(tradeOrderAndCommentView.getDealVolume());
                }
                view.setFollowVolume(tradeOrderAndCommentView.getFollowTotalVolume() - tradeOrderAndCommentView.getFollowTotalCloseVolume());
                followDealSubscribePartEntity.setFollowToOrder(tradeOrderAndCommentView.getOrder());
            }
        }
        return followDealSubscribePartEntity;
    }

    /**
     * Builds the record for the MT4 order that continues a partly closed follow order. It copies
     * the old record, links to it through the comment, and takes order and volume from MT data.
     * The new record starts completed for trade and open time, with close pending and no close
     * data. The caller saves it.
     */
    private FollowOrderRecordTable structureNewFollow(FollowOrderRecordTable table) {
        // This returns null when the follow order's comment does not start with "to #", its
        // order number does not parse, or that order is not in the MT data yet.
        String followFromComment = mtMapper.getCommentByOrder(table.getFollowPlatform(), table.getFollowOrder());
        if (!Strings.isNullOrEmpty(followFromComment) && followFromComment.startsWith("to #")) {
            Long toFollowOrder = null;
            try {
                toFollowOrder = Long.parseLong(followFromComment.replace("to #", "").replace("[sl]", "").replace("[tp]", ""));
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            // toFollowOrder is null here only when parsing failed.
            if (toFollowOrder == null) return null;
            TradeView tradeView = mtMapper.getOrderInfo(table.getFollowPlatform(), toFollowOrder);
            if (tradeView == null) return null;
            FollowOrderRecordTable newTable = new FollowOrderRecordTable();
            BeanUtils.copyProperties(table, newTable);
            if (newTable.getFollowVolume() == null || newTable.getFollowVolume().equals(0)) {
                newTable.setFollowVolume(1);
            }
            // Clearing the id and issuing a new serial make the save store a separate record
            // instead of overwriting the source.
            newTable.setId(null);
            newTable.setSerial(getSerial(newTable.getDealOrder()));
            newTable.setAddIp("127.0.0.1");
            newTable.setAddUser(1L);
            newTable.setAddTime(new Date());
            // The comment is the old record's serial, which links the new record to the one it
            // continues.
            newTable.setComment(table.getSerial());
            newTable.setTradeStatus(Constants.MANAGER_COMPLETED_STATUS);
            newTable.setFollowOpenTimeStatus(Constants.MANAGER_COMPLETED_STATUS);
            newTable.setCloseStatus(Constants.MANAGER_PENDING_STATUS);
            newTable.setFollowCloseTimeStatus(Constants.MANAGER_PENDING_STATUS);
            newTable.setModifyTime(new Date());
            newTable.setFollowOrder(tradeView.getOrder());
            // The volume is the MT order's, replacing both the copied value and the default of 1
            // set above.
            newTable.setFollowVolume(tradeView.getVolume());
            newTable.setFollowCloseVolume(0);
            newTable.setFollowTotalCloseVolume(0);
            newTable.setFollowCloseTime(null);
            newTable.setFollowClosePrice(null);
            newTable.setFollowProfit(null);
            newTable.setNote(null);
            return newTable;
        }
        return null;
    }

}

/*
 * Drives FollowOrderRecordServiceImpl directly against the database and queues, with seeding and
 * checking helpers from RulesSupport. Tests cover add()'s volume rules and its adoption of an
 * earlier follower order named in a "from #n" or "to #n" comment, closeRecord()'s choice of queue
 * and volume, and how the insert and close callbacks change a record. Each check reads the row
 * back, and a queue expected to stay empty is confirmed by a short receive that must return null.
 */
package com.crm.followorder;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.crm.followorder.service.impl.FollowOrderRecordServiceImpl;
import com.crm.rely.backend.core.entity.manager.*;
import com.crm.rely.backend.core.pojo.view.*;

import java.math.BigDecimal;
import java.util.*;

import javax.persistence.*;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class FollowOrderRecordRulesTest extends RulesSupport {
    /**
     * Open-instruction queues for MT4 and MT5 followers; add() sends there only when it neither
     * adopts an order nor fails the deal.
     */
    static final String IN4 = "MT4_TRANS_INFO_INSERT", IN5 = "MT5_TRANS_INFO_INSERT";

    @Autowired FollowOrderRecordServiceImpl svc;
    @Autowired PlatformTransactionManager tm;
    /**
     * The transaction-bound EntityManager, used to flush changes inside the rolled-back
     * transaction below.
     */
    @PersistenceContext EntityManager em;

    /**
     * A signal on MT4 login 11 with volume 100, followed by login 22 on the same symbol; only
     * order, follower platform and volume, symbol and comment vary.
     */
    FollowDealSubscribeView deal(int order, String followPlatform, Integer volume, String symbol, String comment) {
        FollowDealSubscribeView v = new FollowDealSubscribeView();
        v.setDealLogin(11L);
        v.setDealPlatform("MT4");
        v.setDealOrder(order);
        v.setDealSymbol(symbol);
        v.setDealVolume(100);
        v.setDealOpenTime(t0);
        v.setDealComment(comment);
        v.setFollowLogin(22L);
        v.setFollowPlatform(followPlatform);
        v.setFollowSymbol(symbol);
        v.setFollowVolume(volume);
        return v;
    }

    /**
     * queryForMap fails unless exactly one row has that signal order.
     */
    Map<String, Object> byDeal(int order) {
        return row("SELECT * FROM follow_order_record WHERE deal_order = ?", order);
    }

    /**
     * 0 shows add() skipped the deal without storing any record.
     */
    int count(int dealOrder) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM follow_order_record WHERE deal_order = ?", Integer.class, dealOrder);
    }

    @Test
    public void addVolumeRulesAndOldDeals() throws Exception {
        // Clears messages left by other tests, so every receive below counts only this test's
        // sends.
        drain(IN4);
        // Volume 0 is raised to 1 and still sent; add returns 1 when it stores a record and 0 when
        // it skips the deal.
        assertEquals(1, svc.add(deal(1, "MT4", 0, "EURUSD", null)));
        // On XAUUSD, 250 is cut to 200, while 50 below fails for being under 100.
        svc.add(deal(2, "MT4", 250, "XAUUSD", null));
        svc.add(deal(3, "MT4", 50, "XAUUSD", null));
        FollowDealSubscribeView old = deal(4, "MT4", 100, "EURUSD", null);
        // Eleven days back, past the ten-day limit, so the deal is stored as failed with a note.
        old.setDealOpenTime(time(-11 * 86400));
        svc.add(old);
        is(byDeal(1), "follow_volume", 1, "trade_status", 3);
        is(byDeal(2), "follow_volume", 200, "trade_status", 3);
        is(byDeal(3), "trade_status", 4, "note", "followVolume <100(1 lot)");
        is(byDeal(4), "trade_status", 4, "note", "FollowOrderRecordServiceImpl add dealOpenTime is 10 days ago");
        // Only deals 1 and 2 were sent, in that order; each message carries the record's serial
        // and adjusted volume.
        for (int order = 1; order <= 2; order++) {
            JSONObject m = receive(IN4, 3000);
            is(byDeal(order), "serial", m.getString("serial"), "follow_volume", m.getInteger("volume"));
        }
        // The failed deals 3 and 4 sent nothing.
        assertNull(receive(IN4, 500));
    }

    @Test
    public void addFromCommentOnMt4() throws Exception {
        drain(IN4);
        // signal 500 partly closed into 501 ("from #500"); the follower's 9001 likewise into 9002
        rec("deal_order", 500, "follow_order", 9001, "follow_close_volume", 100, "follow_total_close_volume", 100, "close_status", 1);
        mt4(9001, 22, 100, "to #9002", "CLOSE_TIME", t1);
        mt4(9002, 22, 100, "from #9001");
        // 510's record is still at status 3, so 511 is skipped and add returns 0.
        rec("deal_order", 510, "trade_status", 3);
        // 520's follower order is fully closed, so 521 has nothing left to adopt and fails.
        rec("deal_order", 520, "follow_order", 9021, "follow_close_volume", 200, "close_status", 1);
        // 530 failed, so 531 fails too, its note naming both orders even with the [sl] mark in the
        // comment.
        rec("deal_order", 530, "trade_status", 4);
        assertEquals(1, svc.add(deal(501, "MT4", 200, "EURUSD", "from #500")));
        assertEquals(0, svc.add(deal(511, "MT4", 200, "EURUSD", "from #510")));
        svc.add(deal(521, "MT4", 200, "EURUSD", "from #520"));
        svc.add(deal(531, "MT4", 200, "EURUSD", "from #530[sl]"));
        // 501 adopts the remainder 9002 with its volume 100 and is completed at once, sending
        // nothing.
        is(byDeal(501), "follow_order", 9002, "follow_volume", 100, "deal_volume", 300, "trade_status", 1);
        assertEquals(0, count(511));
        is(byDeal(521), "trade_status", 4, "note", "(follow)mt4:22 follow to (deal)mt4:11(part close),followVolume equals followCloseVolume, Order does not follow");
        is(byDeal(531), "trade_status", 4, "note", "(follow)mt4:22 follow to (deal)mt4:11(part close),order:530 order not follow,from deal order:531 the same not follow");
        assertNull(receive(IN4, 500));
    }

    @Test
    public void addToCommentOnMt4() throws Exception {
        drain(IN4);
        // 550 carries "to #551": 551 continues it; nothing carries "to #541"
        mt4(550, 11, 100, "to #551");
        rec("deal_order", 550, "follow_order", 9051, "follow_close_volume", 100, "close_status", 1);
        mt4(9051, 22, 100, "to #9052", "CLOSE_TIME", t1);
        mt4(9052, 22, 80, "from #9051");
        svc.add(deal(551, "MT4", 200, "EURUSD", "to #550"));
        svc.add(deal(541, "MT4", 200, "EURUSD", "to #540"));
        // 551 takes over 9052 with the MT4 trade's volume 80, not the 200 asked.
        is(byDeal(551), "follow_order", 9052, "follow_volume", 80, "trade_status", 1);
        // No trade carries "to #541", so 541 is a new follow sent with its full 200.
        is(byDeal(541), "follow_order", null, "follow_volume", 200, "trade_status", 3);
        assertEquals(byDeal(541).get("serial"), receive(IN4, 3000).getString("serial"));
        assertNull(receive(IN4, 500));
    }

    @Test
    public void addFromAndToCommentOnMt5() throws Exception {
        drain(IN5);
        rec("deal_order", 600, "follow_platform", "MT5", "follow_order", 8601, "follow_volume", 300,
                "follow_close_volume", 100, "follow_total_close_volume", 100, "close_status", 1);
        // On MT5 the remainder is the same position 8601, its open volume 150 read from
        // mt5_positions.
        insert("mt5_positions", "Position", 8601, "Login", 22, "Volume", 150);
        // 8611 and 8621 are gone from the positions: closed by 50 of 100, and by all 100
        for (int i = 1; i <= 2; i++) {
            rec("deal_order", 600 + 10 * i, "follow_platform", "MT5", "follow_order", 8601 + 10 * i, "follow_close_volume", 100);
            mt5(i, 8601 + 10 * i, 1, 50 * i);
        }
        // 650 carries "to #651": 651 continues it
        mt4(650, 11, 100, "to #651");
        rec("deal_order", 650, "follow_platform", "MT5", "follow_order", 8651, "close_status", 1);
        // Position 8651 is still open with 120, which 651 adopts as its volume.
        insert("mt5_positions", "Position", 8651, "Login", 22, "Volume", 120);
        svc.add(deal(651, "MT5", 300, "EURUSD", "to #650"));
        is(byDeal(651), "follow_order", 8651, "follow_volume", 120, "trade_status", 1);
        // 601 adopts 8601 with its open 150 and carries over the 100 already closed.
        assertEquals(1, svc.add(deal(601, "MT5", 300, "EURUSD", "from #600")));
        // Partly closed and gone from the positions: 611 is skipped, returning 0 and storing
        // nothing.
        assertEquals(0, svc.add(deal(611, "MT5", 300, "EURUSD", "from #610")));
        // Wholly closed: 621 is stored as failed with the fully closed note.
        svc.add(deal(621, "MT5", 300, "EURUSD", "from #620"));
        is(byDeal(601), "follow_order", 8601, "follow_volume", 150, "follow_total_close_volume", 100, "trade_status", 1);
        assertEquals(0, count(611));
        is(byDeal(621), "trade_status", 4, "note", "(follow)mt5:22 follow to (deal)mt4:11(part close),followVolume equals followCloseVolume, Order does not follow");
        assertNull(receive(IN5, 500));
    }

    /**
     * A close input on follower order 7001; the arguments fill the columns named in the cases'
     * header.
     */
    FollowOrderCloseRecordView close(String dealPlatform, String followPlatform, int dealVolume, int dealClose, int dealTotal,
                                     int followVolume, int followTotal, String symbol, int force) {
        FollowOrderCloseRecordView v = new FollowOrderCloseRecordView();
        v.setDealPlatform(dealPlatform);
        v.setFollowPlatform(followPlatform);
        v.setDealVolume(dealVolume);
        v.setDealCloseVolume(dealClose);
        v.setDealTotalCloseVolume(dealTotal);
        v.setFollowVolume(followVolume);
        v.setFollowTotalCloseVolume(followTotal);
        v.setFollowSymbol(symbol);
        v.setForceClose(force);
        v.setFollowOrder(7001L);
        return v;
    }

    @Test
    public void closeVolumeAndQueue() throws Exception {
        // From the rows: a full close sends all 200; 200 × 300/500 = 120; a tiny share still sends
        // 1; on XAUUSD 270 is cut to 200 and 90 raised to 100; only the 50 left after 150 closed
        // goes out. An MT5 signal with an MT4 follower uses remaining volumes, (200 − 0) ×
        // 150/(500 − 200) = 100, while MT5 to MT5 gives 200 × 150/500 = 60. Forced closes send 200
        // − 50 = 150.
        Object[][] cases = {
                // deal/follow platform, deal volume, closing, closed before, follow volume, closed before, symbol, force → queue, volume
                {"MT4", "MT4", 500, 500, 0, 200, 0, "EURUSD", 0, "MT4_TRANS_INFO_CLOSE", 200},
                {"MT4", "MT4", 500, 100, 0, 1, 0, "EURUSD", 0, "MT4_TRANS_INFO_CLOSE", 1},
                {"MT4", "MT4", 500, 300, 0, 200, 0, "EURUSD", 0, "MT4_TRANS_INFO_CLOSE", 120},
                {"MT4", "MT4", 500, 300, 0, 450, 0, "XAUUSD", 0, "MT4_TRANS_INFO_CLOSE", 200},
                {"MT4", "MT4", 500, 300, 0, 150, 0, "XAUUSD", 0, "MT4_TRANS_INFO_CLOSE", 100},
                {"MT4", "MT4", 500, 300, 0, 200, 150, "EURUSD", 0, "MT4_TRANS_INFO_CLOSE", 50},
                {"MT4", "MT5", 500, 300, 0, 200, 0, "EURUSD", 0, "MT5_TRANS_INFO_CLOSE", 120},
                {"MT5", "MT4", 500, 150, 200, 200, 0, "EURUSD", 0, "MT4_TRANS_INFO_CLOSE", 100},
                {"MT5", "MT4", 500, 300, 200, 200, 80, "EURUSD", 0, "MT4_TRANS_INFO_CLOSE", 120},
                {"MT5", "MT5", 500, 150, 200, 200, 0, "EURUSD", 0, "MT5_TRANS_INFO_CLOSE", 60},
                {"MT5", "MT5", 500, 300, 200, 200, 80, "EURUSD", 0, "MT5_TRANS_INFO_CLOSE", 120},
                {"MT4", "MT4", 500, 0, 0, 200, 50, "EURUSD", 1, "MT4_TRANS_INFO_FORCE_CLOSE", 150},
                {"MT4", "MT5", 500, 0, 0, 200, 50, "EURUSD", 1, "MT5_TRANS_INFO_FORCE_CLOSE", 150}};
        for (Object[] c : cases) {
            // Rows go to different queues, so each is drained first and the next receive gets this
            // row's message.
            drain((String) c[9]);
            FollowOrderCloseRecordView v = close((String) c[0], (String) c[1], (int) c[2], (int) c[3], (int) c[4], (int) c[5], (int) c[6], (String) c[7], (int) c[8]);
            svc.closeRecord(Collections.singletonList(v));
            JSONObject m = receive((String) c[9], 3000);
            assertNotNull(Arrays.toString(c), m);
            // The row itself is the failure message, naming the case that broke.
            assertEquals(Arrays.toString(c), c[10], m.getInteger("volume"));
        }
    }

    @Test
    public void closesThatSendNothing() throws Exception {
        drain("MT5_TRANS_INFO_FORCE_CLOSE", "MT4_TRANS_INFO_CLOSE");
        // MT5 already shows the forced remainder (50 + 150) closed; MT5→MT4 closing nothing is an error
        FollowOrderCloseRecordView done = close("MT4", "MT5", 500, 0, 0, 200, 50, "EURUSD", 1);
        done.setFollowOrder(7002L);
        // The record's id lets closeRecord update the stored row as well as send.
        done.setId(rec("follow_platform", "MT5", "follow_order", 7002));
        mt5(1, 7002, 1, 200);
        FollowOrderCloseRecordView none = close("MT5", "MT4", 500, 0, 200, 200, 0, "EURUSD", 0);
        none.setId(rec("deal_platform", "MT5", "follow_order", 7001));
        svc.closeRecord(Arrays.asList(done, none));
        // The forced close is recorded as done from MT5's deals, status 1 with 150 closed, and
        // nothing is sent.
        is(rec(done.getId()), "close_status", 1, "follow_close_volume", 150);
        // The empty MT5 to MT4 close is left at status 3 with no close volume set.
        is(rec(none.getId()), "close_status", 3, "follow_close_volume", null);
        assertNull(receive("MT5_TRANS_INFO_FORCE_CLOSE", 500));
        assertNull(receive("MT4_TRANS_INFO_CLOSE", 500));
    }

    /**
     * An open answer for the record's serial with the given MT order; a null order models an
     * answer without a ticket.
     */
    TradeToManagerEntity opened(long id, Long order) {
        TradeToManagerEntity e = new TradeToManagerEntity();
        e.setSerial((String) rec(id).get("serial"));
        e.setOrder(order);
        return e;
    }

    @Test
    public void insertCallbackSuccess() throws Exception {
        long mt4 = rec("trade_status", 3, "note", "x");
        svc.callbackTradeInsert(200, opened(mt4, 555L));
        // Success on MT4 takes the answered order and clears the earlier note.
        is(rec(mt4), "trade_status", 1, "follow_order", 555, "note", null);
        // MT5 takes the position opened with the record's comment, if its deal matches time and price
        long near = rec("follow_platform", "MT5", "trade_status", 3, "follow_open_price", 1.12345);
        long far = rec("follow_platform", "MT5", "trade_status", 3, "follow_open_price", 1.12345);
        // 8001's price is 0.00005 from the record's 1.12345 and 8002's is 0.0001; only the first
        // completes the record.
        mt5(1, 8001, 0, 200, "Price", 1.12350, "Comment", rec(near).get("comment"));
        mt5(2, 8002, 0, 200, "Price", 1.12355, "Comment", rec(far).get("comment"));
        svc.callbackTradeInsert(200, opened(near, 1L));
        is(rec(near), "trade_status", 1, "follow_order", 8001);
        // pending is taken up by the scheduled re-check at once, so it is read before commit
        Map<String, Object> pending = new TransactionTemplate(tm).execute(s -> {
            // Rolled back after the read, so the scheduled re-check never sees this pending row.
            s.setRollbackOnly();
            try {
                svc.callbackTradeInsert(200, opened(far, 1L));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Pushes the callback's JPA changes to the database so the read that follows, in the
            // same transaction, sees them.
            em.flush();
            return rec(far);
        });
        // The far position is still recorded, but the record waits at status 2.
        is(pending, "trade_status", 2, "follow_order", 8002);
    }

    @Test
    public void insertCallbackFailures() throws Exception {
        // Each case is the manager code, whether MT4 already holds a trade with the record's
        // comment, and the expected status. Each code fails the record with the code as note,
        // except -134 with the trade present, which completes it with that ticket.
        Object[][] cases = {{-130, false, 4}, {-131, false, 4}, {-10019, false, 4}, {-134, false, 4}, {-134, true, 1}};
        int ticket = 9500;
        for (Object[] c : cases) {
            long id = rec("trade_status", 3);
            // Tickets rise from 9501, so each case finds only its own trade.
            if ((boolean) c[1]) mt4(++ticket, 22, 200, (String) rec(id).get("comment"));
            svc.callbackTradeInsert((Integer) c[0], opened(id, null));
            is(rec(id), "trade_status", c[2], "note", c[2].equals(4) ? c[0] : null, "follow_order", c[2].equals(4) ? null : ticket);
            if (c[2].equals(1)) {
                // A later failing answer does not undo a completed record.
                svc.callbackTradeInsert(-130, opened(id, 1L));
                is(rec(id), "trade_status", 1, "note", null, "follow_order", ticket);
            }
        }
    }

    /**
     * A close answer for the record's serial and order, with close order 9999 and close price 1.2
     * as the manager's values.
     */
    TradeCloseToManagerEntity closed(long id, long order) {
        TradeCloseToManagerEntity e = new TradeCloseToManagerEntity();
        e.setSerial((String) rec(id).get("serial"));
        e.setOrder(order);
        e.setCloseOrder(9999L);
        e.setCloseTime(t1);
        e.setClosePrice(new BigDecimal("1.2"));
        return e;
    }

    @Test
    public void closeCallbackMt4History() throws Exception {
        long found = rec("follow_order", 9201, "follow_close_volume", 200, "deal_close_volume", 300);
        long missing = rec("follow_order", 9202, "follow_close_volume", 200, "deal_close_volume", 300);
        // Only 9201 appears closed in mt4_trades; its price and profit replace the answer's.
        mt4(9201, 22, 200, null, "CLOSE_TIME", t1, "CLOSE_PRICE", 1912.345, "PROFIT", 1234567.89);
        svc.callbackTradeClose(200, closed(found, 9201));
        svc.callbackTradeClose(200, closed(missing, 9202));
        // Totals take this close's volumes, 200 follower and 300 signal.
        is(rec(found), "close_status", 1, "follow_close_order", 9999, "follow_close_price", 1912.345, "follow_profit", 1234567.89,
                "follow_total_close_volume", 200, "deal_total_close_volume", 300);
        // Without MT4 history for 9202 the close stays at status 2 with the answer's close order
        // and price, and no volume counted.
        is(rec(missing), "close_status", 2, "follow_close_order", 9999, "follow_close_price", 1.2, "follow_total_close_volume", 0);
    }

    @Test
    public void closeCallbackMt5() throws Exception {
        // full: nothing open after the close; partial: 150 open where 100 was expected
        long full = rec("follow_platform", "MT5", "follow_order", 8101, "follow_close_volume", 200, "deal_close_volume", 300);
        long part = rec("follow_platform", "MT5", "follow_order", 8102, "follow_close_volume", 100, "deal_close_volume", 150);
        // MT5→MT5: 100 of 200 closed as expected, so the record is reopened for the next close
        long reopen = rec("deal_platform", "MT5", "follow_platform", "MT5", "follow_order", 8103, "follow_close_volume", 100,
                "deal_close_volume", 250, "follow_close_order", 1, "follow_close_time", t1);
        insert("mt5_positions", "Position", 8103, "Login", 22, "Volume", 100);
        mt5(1, 8101, 0, 200);
        // This closing deal's Order 8150 becomes the record's close order.
        mt5(2, 8101, 1, 200, "Order", 8150, "Comment", "FO" + t1.getTime() / 1000 + 8101);
        mt5(3, 8102, 0, 200);
        mt5(4, 8102, 1, 50);
        mt5(5, 8103, 0, 200);
        mt5(6, 8103, 1, 100);
        for (long id : new long[]{full, part, reopen}) svc.callbackTradeClose(200, closed(id, (Long) rec(id).get("follow_order")));
        is(rec(full), "close_status", 1, "follow_close_order", 8150, "follow_total_close_volume", 200, "deal_total_close_volume", 300);
        // 150 still open where 100 was expected: no close order and status 2, yet totals still
        // count this close.
        is(rec(part), "close_status", 2, "follow_close_order", null, "follow_total_close_volume", 100, "deal_total_close_volume", 150);
        is(rec(reopen), "close_status", 2, "follow_close_order", null, "follow_total_close_volume", 100, "deal_total_close_volume", 250);
        // The reopened record's close time is set to 1900-02-01 as it goes back to awaiting a
        // close.
        is(row("SELECT DATE_FORMAT(follow_close_time, '%Y-%m-%d') d FROM follow_order_record WHERE id = ?", reopen), "d", "1900-02-01");
    }

    @Test
    public void closeCallbackMt5ToMt4Remainder() throws Exception {
        // 9401 closed 100 of 200 and left 9402; 9411 did the same but its comment names no remainder
        long parent = rec("deal_platform", "MT5", "follow_order", 9401, "follow_close_volume", 100, "deal_close_volume", 250);
        long lost = rec("deal_platform", "MT5", "follow_order", 9411, "follow_close_volume", 100, "deal_close_volume", 250);
        mt4(9401, 22, 100, "to #9402", "CLOSE_TIME", t1);
        mt4(9402, 22, 100, "from #9401");
        mt4(9411, 22, 100, "partial", "CLOSE_TIME", t1);
        svc.callbackTradeClose(200, closed(parent, 9401));
        svc.callbackTradeClose(200, closed(lost, 9411));
        // 9421's comment carries a stop-loss mark; 9431 names 9432, which MT does not show yet
        long marked = rec("deal_platform", "MT5", "follow_order", 9421, "follow_close_volume", 100, "deal_close_volume", 250);
        long early = rec("deal_platform", "MT5", "follow_order", 9431, "follow_close_volume", 100, "deal_close_volume", 250);
        mt4(9421, 22, 100, "to #9422[sl]", "CLOSE_TIME", t1);
        mt4(9422, 22, 100, "from #9421");
        mt4(9431, 22, 100, "to #9432", "CLOSE_TIME", t1);
        svc.callbackTradeClose(200, closed(marked, 9421));
        svc.callbackTradeClose(200, closed(early, 9431));
        // The [sl] mark does not stop the chain: 9422 still gets a record whose comment is the
        // closed record's serial.
        is(row("SELECT * FROM follow_order_record WHERE follow_order = 9422"), "comment", rec(marked).get("serial"));
        // 9432 is not in MT yet, so 9431's close stays at status 2 with nothing counted.
        is(rec(early), "close_status", 2, "follow_total_close_volume", 0);
        Map<String, Object> p = rec(parent);
        is(p, "close_status", 1, "follow_total_close_volume", 100, "deal_total_close_volume", 250);
        // The remainder 9402 becomes a new record carrying the parent's serial as comment, open
        // completed, close pending, volume 100 and the parent's signal total of 250.
        is(row("SELECT * FROM follow_order_record WHERE follow_order = 9402"), "comment", p.get("serial"), "trade_status", 1,
                "close_status", 2, "follow_open_time_status", 1, "follow_volume", 100, "follow_close_volume", 0,
                "follow_total_close_volume", 0, "deal_total_close_volume", 250);
        // No remainder named: status 2 with both totals 0.
        is(rec(lost), "close_status", 2, "follow_total_close_volume", 0, "deal_total_close_volume", 0);
        // The four seeded records plus the two remainders 9402 and 9422.
        assertEquals(6, (int) jdbc.queryForObject("SELECT COUNT(*) FROM follow_order_record", Integer.class));
    }
}

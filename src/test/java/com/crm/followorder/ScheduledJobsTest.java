/*
 * Drives each scheduled follow-order job through its main path against the test tables and the MT4
 * queues. Tests seed follow_order_record, follow_deal_subscribe, follow_order_abnormal_record or
 * mt4_trades rows. They then either poll with await until the running scheduler has acted, or call
 * a controller scheduling method directly and assert at once. Tests that read a queue drain it
 * first, so receive returns the message this test caused and not a leftover from an earlier one.
 */
package com.crm.followorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.crm.followorder.controller.FollowOrderRecordController;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The scheduled jobs, each on its main path. */
public class ScheduledJobsTest extends BaseTest {

    /**
     * Its schedule methods are called directly in two tests, so those run synchronously and need
     * no polling.
     */
    @Autowired
    private FollowOrderRecordController records;

    /**
     * Records are looked up by serial because the tests choose serials themselves and never read
     * back generated ids here.
     */
    private Map<String, Object> record(String serial) {
        return row("SELECT * FROM follow_order_record WHERE serial = ?", serial);
    }

    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    @Test
    public void resendsAbnormalCloseInApplyReal() throws Exception {
        drain("MT4_TRANS_INFO_CLOSE");
        insert("follow_order_abnormal_record", "serial", "FAO250101000000000001_9001", "follow_login", 2001, "follow_platform", "MT4",
                "follow_order", 9001, "follow_symbol", "EURUSD", "follow_cmd", 0, "follow_volume", 20, "close_status", 5);
        // Waits up to 15 seconds for the job to move the row from close_status 5 to 3; only then
        // is the close expected on the queue.
        await(15000, () -> count("SELECT COUNT(*) FROM follow_order_abnormal_record WHERE close_status = 3") == 1);
        // The close must carry the abnormal record's own serial, order and volume, under the
        // abnormal route type rather than TRANS_INFO_CLOSE.
        JSONObject close = receive("MT4_TRANS_INFO_CLOSE", 3000);
        assertEquals("FAO250101000000000001_9001", close.getString("serial"));
        assertEquals("TRANS_INFO_ABNORMAL_CLOSE", close.getString("routeType"));
        assertEquals(9001L, close.getLongValue("order"));
        assertEquals(20, close.getIntValue("volume"));
    }

    @Test
    public void followsNewSignalTrade() throws Exception {
        drain("MT4_TRANS_INFO_INSERT");
        // The signal opens five seconds ago, inside the subscription window from a minute ago to
        // an hour ahead, so the job should pick it up.
        Timestamp open = time(-5);
        long id = insert("follow_deal_subscribe", "deal_login", 1001, "deal_platform", "MT4", "follow_login", 2001,
                "follow_platform", "MT4", "follow_volume", 30, "status", 1, "start_time", time(-60), "end_time", time(3600));
        insert("mt4_trades", "TICKET", 501, "LOGIN", 1001, "SYMBOL", "EURUSD", "CMD", 0, "VOLUME", 100, "OPEN_TIME", open,
                "OPEN_PRICE", 1.1, "COMMENT", "");
        // last_deal_order becoming the ticket 501 is the sign the job has processed this trade, so
        // the record and message are checked only after it.
        await(15000, () -> count("SELECT COUNT(*) FROM follow_deal_subscribe WHERE last_deal_order = 501") == 1);
        Map<String, Object> r = row("SELECT * FROM follow_order_record WHERE subscribe_id = ?", id);
        String serial = (String) r.get("serial");
        // The serial is FO, 18 digits, an underscore and the signal ticket, and the same text goes
        // in the comment that MT later uses to find the order.
        assertTrue(serial, serial.matches("FO\\d{18}_501"));
        assertEquals(serial, r.get("comment"));
        // The follower gets the subscription's fixed volume 30, not the signal's 100.
        assertEquals(30, r.get("follow_volume"));
        assertEquals(3, r.get("trade_status"));
        assertEquals(2, r.get("close_status"));
        // The subscription remembers the signal's open time, taken from the trade's OPEN_TIME.
        assertEquals(open, row("SELECT deal_last_open_time t FROM follow_deal_subscribe WHERE id = ?", id).get("t"));
        JSONObject insert = receive("MT4_TRANS_INFO_INSERT", 3000);
        assertEquals(serial, insert.getString("serial"));
        assertEquals(serial, insert.getString("comment"));
        assertEquals(2001L, insert.getLongValue("login"));
        assertEquals(30, insert.getIntValue("volume"));
        assertEquals("TRANS_INFO_INSERT", insert.getString("routeType"));
    }

    @Test
    public void confirmsInsertByCommentOrSendsItAgain() throws Exception {
        drain("MT4_TRANS_INFO_INSERT");
        Timestamp open = time(-30);
        // Two records wait in trade_status 2 with a follow_symbol that differs from the deal
        // symbol; only the first has a matching MT4 trade.
        for (String serial : new String[] {"FO250101000000000001_601", "FO250101000000000002_602"}) {
            insert("follow_order_record", "serial", serial, "comment", serial, "follow_login", 2001, "follow_platform", "MT4",
                    "deal_symbol", "EURUSD", "follow_symbol", "EURUSDm", "follow_cmd", 0, "follow_volume", 10, "trade_status", 2, "close_status", 2);
        }
        // The trade matches record 601 by comment alone; its symbol EURUSD differs from the
        // record's EURUSDm.
        insert("mt4_trades", "TICKET", 9101, "LOGIN", 2001, "SYMBOL", "EURUSD", "CMD", 0, "VOLUME", 10, "OPEN_TIME", open,
                "OPEN_PRICE", 1.1, "COMMENT", "FO250101000000000001_601");
        // Polls until the job copies the trade's open time onto the matched record; it also takes
        // trade_status 1 and the ticket as follow_order.
        await(10000, () -> open.equals(record("FO250101000000000001_601").get("follow_open_time")));
        Map<String, Object> found = record("FO250101000000000001_601");
        assertEquals(1, found.get("trade_status"));
        assertEquals(9101L, found.get("follow_order"));
        // The unmatched record is sent again, and the message uses follow_symbol EURUSDm rather
        // than the deal symbol; the record then shows trade_status 3.
        JSONObject again = receive("MT4_TRANS_INFO_INSERT", 3000);
        assertEquals("FO250101000000000002_602", again.getString("serial"));
        assertEquals("EURUSDm", again.getString("symbol"));
        assertEquals(3, record("FO250101000000000002_602").get("trade_status"));
    }

    @Test
    public void marksClosedRecordWithProfit() throws Exception {
        Timestamp closed = time(-10);
        insert("follow_order_record", "serial", "FO250101000000000001_701", "follow_login", 2001, "follow_platform", "MT4",
                "follow_order", 9201, "follow_volume", 100, "trade_status", 1, "close_status", 3);
        insert("mt4_trades", "TICKET", 9201, "LOGIN", 2001, "SYMBOL", "EURUSD", "CMD", 0, "VOLUME", 100, "OPEN_TIME", time(-60),
                "OPEN_PRICE", 1.1, "CLOSE_TIME", closed, "CLOSE_PRICE", 1.2, "PROFIT", 12.5, "COMMENT", "FO250101000000000001_701");
        // Runs the close-status job once on this thread, so the row can be read straight after
        // without polling.
        records.scheduleAutomatic();
        Map<String, Object> r = record("FO250101000000000001_701");
        assertEquals(1, r.get("close_status"));
        assertEquals(closed, r.get("follow_close_time"));
        // Decimals are compared as text, so the column scales show: five places for price, two for
        // profit.
        assertEquals("1.20000", r.get("follow_close_price").toString());
        assertEquals("12.50", r.get("follow_profit").toString());
    }

    @Test
    public void sendsCloseWhenSignalClosed() throws Exception {
        drain("MT4_TRANS_INFO_CLOSE");
        insert("follow_order_record", "serial", "FO250101000000000001_801", "deal_login", 1001, "deal_platform", "MT4",
                "deal_order", 801, "deal_volume", 100, "follow_login", 2001, "follow_platform", "MT4", "follow_order", 9301,
                "follow_symbol", "EURUSD", "follow_cmd", 1, "follow_volume", 50, "trade_status", 1, "close_status", 2);
        // The signal trade 801 now has a close time, which is what should set off the follower's
        // close.
        insert("mt4_trades", "TICKET", 801, "LOGIN", 1001, "SYMBOL", "EURUSD", "CMD", 1, "VOLUME", 100, "OPEN_TIME", time(-60),
                "OPEN_PRICE", 1.1, "CLOSE_TIME", time(-5), "CLOSE_PRICE", 1.2, "COMMENT", "");
        // Up to ten seconds for the scheduler to notice the closed signal; the close asks for the
        // whole follow volume 50, since the signal closed all of its 100.
        JSONObject close = receive("MT4_TRANS_INFO_CLOSE", 10000);
        assertEquals("FO250101000000000001_801", close.getString("serial"));
        assertEquals("TRANS_INFO_CLOSE", close.getString("routeType"));
        assertEquals(9301L, close.getLongValue("order"));
        assertEquals(50, close.getIntValue("volume"));
        // After sending, the record goes to close_status 3 with both closed volumes and a
        // detection time stored.
        await(3000, () -> Integer.valueOf(3).equals(record("FO250101000000000001_801").get("close_status")));
        Map<String, Object> r = record("FO250101000000000001_801");
        assertEquals(50, r.get("follow_close_volume"));
        assertEquals(100, r.get("deal_close_volume"));
        assertNotNull(r.get("detection_close_time"));
    }

    @Test
    public void sendsOpenTimeThenConfirmsIt() throws Exception {
        // The record starts with open and close time status 2, and the trade already carries the
        // signal's open time.
        drain("MT4_TRANS_INFO_UPDATE_TIME");
        Timestamp open = time(-30);
        insert("follow_order_record", "serial", "FO250101000000000001_901", "comment", "FO250101000000000001_901",
                "follow_login", 2001, "follow_platform", "MT4", "follow_order", 9401, "deal_open_time", open,
                "trade_status", 1, "close_status", 2, "follow_open_time_status", 2, "follow_close_time_status", 2);
        insert("mt4_trades", "TICKET", 9401, "LOGIN", 2001, "SYMBOL", "EURUSD", "CMD", 0, "VOLUME", 10, "OPEN_TIME", open,
                "OPEN_PRICE", 1.1, "COMMENT", "FO250101000000000001_901");
        // First pass: the test expects the time to be sent even though MT already shows it.
        records.scheduleTradeTimeCheck();
        JSONObject update = receive("MT4_TRANS_INFO_UPDATE_TIME", 3000);
        assertEquals("FO250101000000000001_901", update.getString("serial"));
        assertEquals("TRANS_INFO_UPDATE_TIME", update.getString("routeType"));
        // openTime is the signal's open time in whole seconds (milliseconds divided by 1000);
        // closeTime is 0 as nothing is closed.
        assertEquals(open.getTime() / 1000, update.getLongValue("openTime"));
        assertEquals(0, update.getIntValue("closeTime"));
        records.scheduleTradeTimeCheck(); // now MT shows the signal's open time
        // The second pass compares MT's open time with the signal's and marks the open time status
        // 1.
        assertEquals(1, record("FO250101000000000001_901").get("follow_open_time_status"));
    }
}

/*
 * Integration tests for the manager's answers: each seeds a follow_order_record row under one
 * serial, puts a JSON answer on a callback queue and waits for a listener to update the row.
 * Messages put on ActiveMQ.DLQ are handled as their route type says, so a dead-lettered close is
 * still applied and a dead-lettered insert is resolved from the MT4 trade carrying the record's
 * comment.
 */
package com.crm.followorder;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** The manager's answers, each put on the queue its listener reads. */
public class CallbackJobsTest extends JobsSupport {

    /**
     * Serial and comment of the row each test seeds; every lookup goes through it.
     */
    private static final String SERIAL = "FO250101000000000001_301";

    /**
     * queryForMap fails unless exactly one row has the serial.
     */
    private Map<String, Object> record() {
        return row("SELECT * FROM follow_order_record WHERE serial = ?", SERIAL);
    }

    /**
     * Builds {code, data}, filling data from key-value pairs and the serial, the shape a callback
     * entity parses.
     */
    private static JSONObject answer(int code, Object... data) {
        JSONObject d = new JSONObject();
        for (int i = 0; i < data.length; i += 2) {
            d.put((String) data[i], data[i + 1]);
        }
        return new JSONObject().fluentPut("code", code).fluentPut("data", d.fluentPut("serial", SERIAL));
    }

    /**
     * Prepends serial, comment, follower login 2001 and MT4, so each test adds only the columns it
     * checks.
     */
    private void record(Object... columns) {
        Object[] all = new Object[columns.length + 8];
        System.arraycopy(new Object[] {"serial", SERIAL, "comment", SERIAL, "follow_login", 2001, "follow_platform", "MT4"}, 0, all, 0, 8);
        System.arraycopy(columns, 0, all, 8, columns.length);
        insert("follow_order_record", all);
    }

    @Test
    public void insertAnswerCompletesRecord() throws Exception {
        record("trade_status", 3, "close_status", 2);
        send("TRANS_INFO_INSERT_CALLBACK", answer(200, "order", 9501, "routeType", "TRANS_INFO_INSERT"));
        // await polls because the listener updates the row on its own thread.
        await(5000, () -> Integer.valueOf(1).equals(record().get("trade_status")));
        assertEquals(9501L, record().get("follow_order"));
    }

    @Test
    public void closeAnswerClosesRecord() throws Exception {
        closesRecordOn("TRANS_INFO_CLOSE_CALLBACK");
    }

    @Test
    public void deadCloseAnswerIsHandledAsItsAnswer() throws Exception {
        closesRecordOn("ActiveMQ.DLQ");
    }

    private void closesRecordOn(String queue) throws Exception {
        CountDownLatch release = holdScheduler(); // else the automatic schedule may mark the record closed first
        try {
            record("follow_order", 9502, "trade_status", 1, "close_status", 3, "follow_volume", 50, "follow_close_volume", 50,
                    "deal_close_volume", 100);
            // The closed MT4 trade supplies the profit of 7.5 that the record stores as 7.50.
            insert("mt4_trades", "TICKET", 9502, "LOGIN", 2001, "SYMBOL", "EURUSD", "CMD", 0, "VOLUME", 50, "OPEN_TIME",
                    time(-60), "OPEN_PRICE", 1.1, "CLOSE_TIME", time(-5), "CLOSE_PRICE", 1.25, "PROFIT", 7.5, "COMMENT", SERIAL);
            send(queue, answer(200, "order", 9502, "closeOrder", 9502, "closePrice", 1.25,
                    "routeType", "TRANS_INFO_CLOSE"));
            await(5000, () -> Integer.valueOf(1).equals(record().get("close_status")));
        } finally {
            release.countDown();
        }
        Map<String, Object> r = record();
        assertEquals(9502L, r.get("follow_close_order"));
        // Totals equal this close's seeded follower volume 50 and signal volume 100.
        assertEquals(50, r.get("follow_total_close_volume"));
        assertEquals(100, r.get("deal_total_close_volume"));
        assertEquals("7.50", r.get("follow_profit").toString());
    }

    @Test
    public void timeAnswerCompletesTimes() throws Exception {
        record("follow_order", 9503, "trade_status", 1, "close_status", 1, "follow_open_time_status", 3,
                "follow_close_time_status", 3);
        // Epoch seconds, the unit the time instruction carries; the row must hold the same
        // instant, so it is compared in milliseconds.
        long closed = time(-5).getTime() / 1000;
        send("TRANS_INFO_UPDATE_TIME_CALLBACK", answer(200, "closeTime", closed, "routeType", "TRANS_INFO_UPDATE_TIME"));
        await(5000, () -> Integer.valueOf(1).equals(record().get("follow_close_time_status")));
        // One time answer completes both the open and the close time status.
        assertEquals(1, record().get("follow_open_time_status"));
        assertEquals(closed * 1000, ((java.util.Date) record().get("follow_close_time")).getTime());
    }

    @Test
    public void deadInsertIsHandledAsFailedAnswer() throws Exception {
        record("trade_status", 3, "close_status", 2);
        insert("mt4_trades", "TICKET", 9504, "LOGIN", 2001, "SYMBOL", "EURUSD", "CMD", 0, "VOLUME", 10, "OPEN_TIME", time(-5),
                "OPEN_PRICE", 1.1, "COMMENT", SERIAL);
        // A bare instruction rather than an answer, as the dead-letter queue would hold it; the
        // listener finds ticket 9504 by the record's comment.
        send("ActiveMQ.DLQ", new JSONObject().fluentPut("serial", SERIAL).fluentPut("login", 2001)
                .fluentPut("routeType", "TRANS_INFO_INSERT"));
        await(5000, () -> Integer.valueOf(1).equals(record().get("trade_status")));
        assertEquals(9504L, record().get("follow_order"));
    }
}

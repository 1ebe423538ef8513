/*
 * Exercises service rules against the database and Redis: follow-order and abnormal-record trade
 * callbacks, the config cache, email template lookups and user comments. Each test seeds rows
 * through helpers inherited from RulesSupport, drives a service or callback controller directly,
 * then reads rows back and asserts column values.
 */
package com.crm.followorder;

import static org.junit.Assert.*;

import com.crm.followorder.controller.callback.CallbackTradeTransController;
import com.crm.followorder.service.*;
import com.crm.rely.backend.core.entity.manager.*;
import com.crm.rely.backend.core.entity.manager.callback.*;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.*;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

public class ServiceRulesTest extends RulesSupport {
    @Autowired FollowOrderRecordService records;
    @Autowired FollowOrderAbnormalRecordService abnormal;
    @Autowired SysConfigService config;
    @Autowired SysEmailTemplateService templates;
    @Autowired UserInfoService users;
    @Autowired StringRedisTemplate redis;
    @Autowired CallbackTradeTransController callbacks;

    /**
     * Copies the record's serial into the payload so the service can find the row; closeTime is in
     * seconds, as the millisecond check on its result shows.
     */
    void updateTime(long id, int code, int closeTime, long closeOrder) throws Exception {
        UpdateTradeOpenTimeToManagerEntity e = new UpdateTradeOpenTimeToManagerEntity();
        e.setSerial((String) rec(id).get("serial"));
        e.setCloseTime(closeTime);
        e.setCloseOrder(closeOrder);
        UpdateTradeOpenTimeCallbackEntity c = new UpdateTradeOpenTimeCallbackEntity();
        c.setCode(code);
        c.setData(e);
        records.callbackUpdateTradeOpenTime(c);
    }

    @Test
    public void updateTimeCallback() throws Exception {
        // Each record built from this template has no order number, both time statuses at 3 and a
        // known close time and price.
        Object[] open = {"follow_order", null, "follow_open_time_status", 3, "follow_close_time_status", 3,
                "follow_close_time", t1, "follow_close_price", 1.2345};
        long mt4 = rec(open);
        // MT5: a failed update still completes the close time when the close deal shows it (8301, not 8302)
        long shown = rec(open), other = rec(open), done = rec("follow_order", null, "follow_close_time", t1);
        // Only shown and other become MT5, so mt4 and done keep whatever platform the helper gives
        // them.
        jdbc.update("UPDATE follow_order_record SET follow_platform = 'MT5' WHERE id IN (?, ?)", shown, other);
        // Deals for orders 8301 and 8302 differ in price, and the expectations show that only
        // order 8301 lets a failed update complete.
        mt5(1, 8300, 1, 100, "Order", 8301, "Time", t1, "Price", 1.2345);
        mt5(2, 8300, 1, 100, "Order", 8302, "Time", t1, "Price", 1.2346);
        // Even with code -1, mt4 is expected to end with both statuses at 2 and the close time
        // taken from this payload.
        updateTime(mt4, -1, 1700000000, 0);
        updateTime(shown, -1, 0, 8301);
        updateTime(other, -1, 0, 8302);
        // A successful answer (200) on a record that already has a close time leaves that time
        // unchanged and sets both statuses to 1.
        updateTime(done, 200, 1700000000, 0);
        is(rec(mt4), "follow_open_time_status", 2, "follow_close_time_status", 2);
        // 1700000000 seconds from the payload are stored as a timestamp of 1700000000000 ms.
        assertEquals(1700000000000L, ((Timestamp) rec(mt4).get("follow_close_time")).getTime());
        is(rec(shown), "follow_open_time_status", 2, "follow_close_time_status", 1, "follow_close_time", t1);
        is(rec(other), "follow_open_time_status", 2, "follow_close_time_status", 3);
        is(rec(done), "follow_open_time_status", 1, "follow_close_time_status", 1, "follow_close_time", t1);
    }

    @Test
    public void abnormalCloseCallback() throws Exception {
        mt4(9602, 22, 100, null, "CLOSE_TIME", t1, "CLOSE_PRICE", 1912.345);
        // Columns are order, callback code, price sent, expected close_status and expected price.
        // Order 9601 succeeds and keeps 1.3. Order 9602 fails, but its close deal supplies status
        // 1 and 1912.345. Order 9603 fails with no deal, giving status 2 while the price sent is
        // still stored.
        Object[][] cases = {{9601, 200, "1.3", 1, "1.3"}, {9602, -1, "0", 1, "1912.345"}, {9603, -1, "1.3", 2, "1.3"}};
        for (Object[] c : cases) {
            // Every row starts at close_status 3 and price 1; the "A" + order serial links it to
            // its callback.
            long id = ins("follow_order_abnormal_record", new Object[]{"serial", "A" + c[0], "follow_login", 22,
                    "follow_platform", "MT4", "follow_order", c[0], "follow_close_price", 1, "close_status", 3});
            TradeCloseToManagerEntity e = new TradeCloseToManagerEntity();
            e.setSerial("A" + c[0]);
            e.setClosePrice(new BigDecimal((String) c[2]));
            TradeCloseCallbackEntity cb = new TradeCloseCallbackEntity();
            cb.setCode((Integer) c[1]);
            cb.setData(e);
            abnormal.callbackTradeClose(cb);
            is(row("SELECT * FROM follow_order_abnormal_record WHERE id = ?", id), "close_status", c[3], "follow_close_price", c[4]);
        }
    }

    @Test
    public void failedAnswersWithoutDataNameNoRecord() throws Exception {
        // Every callback path gets code -1 and no data, and the test passes only if none of them
        // throws.
        callbacks.callbackCreateTradeTrans("{\"code\":-1}");
        callbacks.callbackCloseTradeTrans("{\"code\":-1}");
        callbacks.callbackUpdateTradeOpenTime("{\"code\":-1}");
        TradeCloseCallbackEntity close = new TradeCloseCallbackEntity();
        close.setCode(-1);
        UpdateTradeOpenTimeCallbackEntity time = new UpdateTradeOpenTimeCallbackEntity();
        time.setCode(-1);
        records.callbackTradeClose(close);
        records.callbackUpdateTradeOpenTime(time);
        abnormal.callbackTradeClose(close);
    }

    @Test
    public void configCache() throws Exception {
        redis.delete(Arrays.asList("RULES_A", "RULES_B", "CONFIG_CACHE_LIST"));
        insert("sys_config", "code", "RULES_A", "value", "a");
        assertEquals("a", config.getByCode("RULES_A").getValue());
        // The change goes straight to the table and bypasses the cache, so the next read still
        // returns "a" from Redis.
        jdbc.update("UPDATE sys_config SET value = 'b' WHERE code = 'RULES_A'");
        SysConfigTable cached = config.getByCode("RULES_A");
        assertEquals("a", cached.getValue());
        cached.setValue("c");
        // Saving writes the table, refreshes the cached entry and records the code in
        // CONFIG_CACHE_LIST.
        config.save(cached);
        assertEquals("c", jdbc.queryForObject("SELECT value FROM sys_config WHERE code = 'RULES_A'", String.class));
        assertTrue(redis.opsForValue().get("RULES_A").contains("\"c\""));
        assertTrue(redis.opsForValue().get("CONFIG_CACHE_LIST").contains("\"RULES_A\""));
        assertEquals("info_not_found", error(() -> config.getByCode("RULES_B")));
        // A code that is not found must not leave a cache entry behind.
        assertFalse(redis.hasKey("RULES_B"));
    }

    @Test
    public void emailTemplatesAndComments() throws Exception {
        insert("sys_email_template", "code", "T1");
        insert("sys_email_template", "code", "T2");
        // A null or empty code list returns null, while one missing code among several fails the
        // whole lookup.
        assertNull(templates.getAllByCodeIn(null));
        assertNull(templates.getAllByCodeIn(Collections.emptyList()));
        assertEquals("info_not_found", error(() -> templates.getAllByCodeIn(Arrays.asList("T1", "T2", "T3"))));
        assertNull(templates.getByCode(""));
        assertEquals("info_not_found", error(() -> templates.getByCode("T3")));
        // A null user id returns "--", and so does id 6.
        assertEquals("--", users.getComment(null));
        assertEquals("--", users.getComment(6L));
    }
}

package com.crm.followorder;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.*;
import java.util.concurrent.Callable;

/** Rows for the rule tests: follower 22 copies signal 11; MT rows open at t0 unless given a close. */
abstract class RulesSupport extends BaseTest {
    final Timestamp t0 = time(-600), t1 = time(-60);

    /** Inserts the defaults with kv's columns overriding them. */
    long ins(String table, Object[] defaults, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Object[] a : new Object[][]{defaults, kv}) for (int i = 0; i < a.length; i += 2) m.put((String) a[i], a[i + 1]);
        List<Object> pairs = new ArrayList<>();
        m.forEach((column, value) -> Collections.addAll(pairs, column, value));
        return insert(table, pairs.toArray());
    }

    /** A completed MT4→MT4 follow record, not closing (close status processing). */
    long rec(Object... kv) {
        String s = "S" + System.nanoTime();
        return ins("follow_order_record", new Object[]{"serial", s, "comment", s, "deal_login", 11, "deal_platform", "MT4", "deal_order", 1,
                "deal_volume", 300, "follow_login", 22, "follow_platform", "MT4", "follow_symbol", "EURUSD",
                "follow_volume", 200, "follow_open_time", t0, "trade_status", 1, "close_status", 3,
                "follow_open_time_status", 1, "follow_close_time_status", 1}, kv);
    }

    Map<String, Object> rec(long id) {
        return row("SELECT * FROM follow_order_record WHERE id = ?", id);
    }

    void mt4(int ticket, int login, int volume, String comment, Object... kv) {
        ins("mt4_trades", new Object[]{"TICKET", ticket, "LOGIN", login, "SYMBOL", "EURUSD", "CMD", 0, "VOLUME", volume,
                "OPEN_TIME", t0, "OPEN_PRICE", 1.1, "CLOSE_PRICE", 1.25, "PROFIT", 12.5, "COMMENT", comment}, kv);
    }

    /** An MT5 deal of follower 22: entry 0 opens position pos, 1 closes part of it. */
    void mt5(long deal, long pos, int entry, int volume, Object... kv) {
        ins("mt5_deals", new Object[]{"Deal", deal, "Login", 22, "Order", pos, "PositionID", pos, "Action", 0,
                "Entry", entry, "Time", t0, "Price", 1.1, "Volume", volume}, kv);
    }

    /** Asserts columns by their text; decimals without trailing zeros. */
    static void is(Map<String, Object> row, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object a = row.get(kv[i]);
            if (a instanceof BigDecimal) a = ((BigDecimal) a).stripTrailingZeros().toPlainString();
            assertEquals((String) kv[i], String.valueOf(kv[i + 1]), String.valueOf(a));
        }
    }

    /** The message of a ServiceException thrown by the call, or null. */
    static String error(Callable<?> call) {
        try {
            call.call();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}

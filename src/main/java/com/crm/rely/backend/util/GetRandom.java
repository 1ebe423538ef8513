package com.crm.rely.backend.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Order numbers: prefix, the time in the given pattern and a three-digit sequence, so that
 * numbers made in the same millisecond differ. With "FO" and yyMMddHHmmssSSS that is 20
 * characters, leaving room in a 31-character MT4 comment for "_" and the deal order.
 */
public class GetRandom {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    public static String getOrderNo(String prefix) {
        return getOrderNoByFormat("yyMMddHHmmssSSS", prefix);
    }

    public static String getOrderNoByFormat(String datePattern, String prefix) {
        int sequence = Math.floorMod(SEQUENCE.getAndIncrement(), 1000);
        return prefix + new SimpleDateFormat(datePattern).format(new Date()) + String.format("%03d", sequence);
    }
}

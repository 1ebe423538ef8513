package com.crm.rely.backend.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * The date moved by the given number of days, e.g. -10 for ten days before.
     */
    public static Date addDate(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }
}

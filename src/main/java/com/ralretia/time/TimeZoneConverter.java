/*
 * Shifts a Date by toTz's offset minus fromTz's offset, each including daylight saving and read at
 * the date's own instant.
 */
package com.ralretia.time;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneConverter {
    public static Date convert(Date date, TimeZone fromTz, TimeZone toTz) {
        // 使用Calender获取时区与GMT时间的时间差
        long fromOffset;
        long toOffset;
        Calendar from = Calendar.getInstance();
        long timeInMillis = date.getTime();
        // 设置from的时区，并设置时间毫秒数
        from.setTimeZone(fromTz);
        from.setTimeInMillis(timeInMillis);
        // 获取from时区与GMT的时间差，包括时区差和夏令时差
        fromOffset = from.get(Calendar.ZONE_OFFSET) + from.get(Calendar.DST_OFFSET);

        // 获取toTz与GMT的时间差
        Calendar to = Calendar.getInstance();
        to.setTimeZone(toTz);
        to.setTimeInMillis(timeInMillis);

        // 获取to时区与GMT的时间差，包括时区差和夏令时差
        toOffset = to.get(Calendar.ZONE_OFFSET) + to.get(Calendar.DST_OFFSET);

        // 结果为“时间毫秒数 + (toTz·GMT时间差) - (fromTz·GMT时间差)”
        timeInMillis += toOffset - fromOffset;
        // Example: from UTC (offset 0) to a zone at UTC+8 (28,800,000 ms), the date moves forward
        // eight hours; swapping the zones moves it back.
        return new Date(timeInMillis);
    }
}

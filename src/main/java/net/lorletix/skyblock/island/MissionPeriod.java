/*
 * Decides how often a mission repeats and turns a point in time into a period key and the start of
 * the next reset. fromName reads a configured name, periodic separates repeating periods from
 * PERMANENT, and key and nextReset share one calendar. For DAILY, WEEKLY and MONTHLY the key
 * changes exactly at the instant nextReset returns.
 */
package net.lorletix.skyblock.island;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

/**
 * Bir görevin ne sıklıkla tekrarlandığını belirler.
 */
public enum MissionPeriod {
    PERMANENT,
    DAILY,
    WEEKLY,
    MONTHLY;

    /**
     * Matching ignores surrounding spaces and case. Locale.ROOT keeps upper-casing the same on
     * every system locale. Null or unknown names give the fallback.
     */
    public static MissionPeriod fromName(String name, MissionPeriod fallback) {
        if (name == null) return fallback;
        try {
            return MissionPeriod.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public boolean periodic() {
        return this != PERMANENT;
    }

    /**
     * Geçerli dönem anahtarını döndürür.
     */
    public String key(ZonedDateTime now) {
        // DAILY gives the ISO date. WEEKLY gives the ISO week-based year, "-W" and a two-digit
        // week, so week 3 reads W03; near New Year that year may differ from the calendar year.
        // MONTHLY gives the year, "-" and a two-digit month.
        return switch (this) {
            case PERMANENT -> "";
            case DAILY -> now.toLocalDate().toString();
            case WEEKLY -> now.get(IsoFields.WEEK_BASED_YEAR) + "-W"
                    + String.format(Locale.ROOT, "%02d", now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
            case MONTHLY -> now.getYear() + "-" + String.format(Locale.ROOT, "%02d", now.getMonthValue());
        };
    }

    /**
     * Bir sonraki resetin başladığı an. {@link #PERMANENT} için null döner.
     */
    public ZonedDateTime nextReset(ZonedDateTime now) {
        return switch (this) {
            case PERMANENT -> null;
            case DAILY -> now.toLocalDate().plusDays(1).atStartOfDay(now.getZone());
            // TemporalAdjusters.next is strict, so on a Monday this returns the following Monday
            // seven days later. That matches the ISO week used by key, which starts on Monday.
            case WEEKLY -> now.toLocalDate().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                    .atStartOfDay(now.getZone());
            case MONTHLY -> now.toLocalDate().withDayOfMonth(1).plusMonths(1).atStartOfDay(now.getZone());
        };
    }
}

package com.obnotor.app;

import java.util.Locale;
import java.util.TimeZone;

/** Sets the phone's time zone so that its clock shows 12:00 and some seconds, whatever the hour of the run. */
final class LocalNoon {
    private LocalNoon() {
    }

    /** Returns the zone that was the default before. */
    static TimeZone set() {
        TimeZone before = TimeZone.getDefault();
        long minute = System.currentTimeMillis() % 86_400_000L / 60_000L;
        long offset = 12 * 60 - minute;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        return before;
    }
}

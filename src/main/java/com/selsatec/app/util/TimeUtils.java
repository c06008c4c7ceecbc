package com.selsatec.app.util;

public class TimeUtils {

    /**
     * Spells a duration in days, hours and minutes, leaving out zero parts and the seconds:
     * 3900000 ms gives "1 h 5 min", 90000000 ms gives "1 d 1 h". Less than a minute gives "0 min".
     */
    public static String millisToLongDHMS(long millis) {
        long minutes = millis / 60000;
        long days = minutes / (24 * 60);
        long hours = (minutes / 60) % 24;
        minutes = minutes % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0)
            sb.append(days).append(" d ");
        if (hours > 0)
            sb.append(hours).append(" h ");
        if (minutes > 0 || sb.length() == 0)
            sb.append(minutes).append(" min");
        return sb.toString().trim();
    }
}

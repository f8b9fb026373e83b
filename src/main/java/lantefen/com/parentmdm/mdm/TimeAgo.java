/*
 * Turns a millisecond duration into a localized "N units ago" phrase using the largest whole unit
 * that fits. Unit sizes are in times and the matching labels are in timesString, index for index.
 * The labels are loaded from a Context that getInstance stores statically, and toDuration reads
 * its plural suffix and "ago" text from that same Context.
 */
package lantefen.com.parentmdm.mdm;

import android.content.Context;

import lantefen.com.parentmdm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TimeAgo {
    public static TimeAgo instance = null;
    /**
     * Replaced on each getInstance call, so toDuration uses whichever context was passed last.
     */
    private static Context c;

    /**
     * Ordered largest first so toDuration stops at the biggest unit that fits; a month counts as
     * 30 days and a year as 365.
     */
    public final static List<Long> times = Arrays.asList(
            TimeUnit.DAYS.toMillis(365),
            TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(1)
    );

    public List<String> timesString = new ArrayList<>();


    /**
     * Labels are added only when c is set; with c null, timesString stays empty.
     */
    private TimeAgo() {
        if (c != null) {
            timesString.add(c.getResources().getString(R.string.year));
            timesString.add(c.getResources().getString(R.string.month));
            timesString.add(c.getResources().getString(R.string.day));
            timesString.add(c.getResources().getString(R.string.hour));
            timesString.add(c.getResources().getString(R.string.minute));
            timesString.add(c.getResources().getString(R.string.second));
        }
    }

    /**
     * Stores context for later use, then returns instance if it is non-null, or else a new TimeAgo
     * built with that context.
     */
    public static TimeAgo getInstance(Context context) {
        c = context;

        return (instance == null) ? new TimeAgo() : instance;
    }

    /**
     * Integer division picks the first unit with a nonzero count. For example, 5,400,000 ms yields
     * 1 hour, so the result is "1", a space, the hour label, no plural suffix, then the ago text.
     * Three days gives 3 and adds the s suffix. Anything under one second, or negative, yields the
     * literal "0 seconds ago".
     */
    public String toDuration(long duration) {
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < TimeAgo.times.size(); i++) {
            Long current = TimeAgo.times.get(i);
            long temp = duration / current;
            if (temp > 0) {
                res.append(temp).append(" ").append(timesString.get(i)).append(temp != 1 ? c.getResources().getString(R.string.s) : "").append(c.getResources().getString(R.string.ago));
                break;
            }
        }
        return "".equals(res.toString()) ? "0 seconds ago" : res.toString();
    }
}

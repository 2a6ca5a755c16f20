/** Stand-in for the Kingdee Cosmic platform: server time (the "now" of _context.json when given, else the clock). */
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.impl.Conv;
import kd.bos.orm.impl.EntityStore;

public class TimeServiceHelper {
    public static Date now() {
        Object now = EntityStore.get().context().get("now");
        return now == null ? new Date() : Conv.toDate(now);
    }

    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.setTime(now());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}

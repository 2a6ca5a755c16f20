/** Stand-in for the Kingdee Cosmic platform: server time (the "now" of _context.json when given, else the clock). */
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.algo.impl.Conv;
import kd.bos.orm.impl.EntityStore;

public class TimeServiceHelper {
    public static Date now() {
        Object now = EntityStore.get().context().get("now");
        return now == null ? new Date() : Conv.toDate(now);
    }
}

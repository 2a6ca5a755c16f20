/** Stand-in for the Kingdee Cosmic platform: the operation-log service, keeping entries so the client can show them. */
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.List;

public class LogRecorder implements ILogService {
    private static final List<AppLogInfo> ENTRIES = new ArrayList<AppLogInfo>();

    public static List<AppLogInfo> entries() {
        return ENTRIES;
    }

    @Override
    public void addLog(AppLogInfo logInfo) {
        ENTRIES.add(logInfo);
    }
}

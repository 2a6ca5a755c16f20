/** Stand-in for the Kingdee Cosmic platform: platform service lookup. */
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.log.api.LogRecorder;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) new LogRecorder();
        }
        // Only ILogService resolves in this stub; the platform returns its other services too.
        throw new UnsupportedOperationException("No stand-in for service " + type.getName());
    }
}

/** Stand-in for the Kingdee Cosmic platform: application metadata (an app is known by its number here). */
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }
}

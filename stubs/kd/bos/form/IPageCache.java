/** Stand-in for the Kingdee Cosmic platform: page cache (string values kept for the life of the form). */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}

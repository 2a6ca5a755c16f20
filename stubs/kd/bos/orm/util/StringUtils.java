/** Stand-in for the Kingdee Cosmic platform: ORM string helpers. */
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

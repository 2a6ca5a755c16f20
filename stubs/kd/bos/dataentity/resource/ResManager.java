/** Stand-in for the Kingdee Cosmic platform: multi-language resources (the Chinese text is the only language). */
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return format(text, args);
    }

    /** Fills {@code {0}}, {@code {1}}... and {@code %s} placeholders in order. */
    private static String format(String text, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String s = text;
        for (int i = 0; i < args.length; i++) {
            String v = String.valueOf(args[i]);
            s = s.contains("{" + i + "}") ? s.replace("{" + i + "}", v) : s.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(v));
        }
        return s;
    }
}

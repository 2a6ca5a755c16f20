/*
 * Opens report sessions on layered data folders and turns query rows, field values, ids and hidden
 * columns into compact strings, so a test can compare them with a single assertEquals. A row
 * renders as the values of the chosen keys joined by spaces, and rows are joined by '/'. Text
 * conversion defaults to ReportForm.text but can be swapped.
 */
package kd.macc.sca.report;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.host.ReportClient;
import kd.bos.host.ReportForm;

/** Helpers shared by the report tests. */
final class ReportTestSupport {
    /**
     * Resolved against the working directory.
     */
    static final Path DATA = Paths.get("src/test/resources/data");

    private ReportTestSupport() {
    }

    /** Opens the form on the base data, its own data folder and sub-folders of that one laid over them. */
    static ReportClient.Session open(String formId, Map<String, Object> params, String own, String... sub) {
        // Order sets the layering: base first, then the own folder, then each sub-folder resolved
        // under the own folder. For example, "unabsorb", "siblinggroup" gives base, unabsorb and
        // unabsorb/siblinggroup.
        Path[] dirs = new Path[2 + sub.length];
        dirs[0] = DATA.resolve("base");
        dirs[1] = DATA.resolve(own);
        for (int i = 0; i < sub.length; i++) {
            dirs[2 + i] = dirs[1].resolve(sub[i]);
        }
        return ReportClient.open(formId, params, dirs);
    }

    static ReportClient.Session open(String formId, String own, String... sub) {
        return open(formId, Collections.<String, Object>emptyMap(), own, sub);
    }

    /** Queries and renders each row by the given columns, rows joined by '/'. */
    static String rows(ReportClient.Session s, String keys) {
        // Runs a new query on every call.
        return rows(s.query(), keys);
    }

    static String rows(List<DynamicObject> rows, String keys) {
        return rows(rows, keys, ReportForm::text);
    }

    static String rows(List<DynamicObject> rows, String keys, Function<Object, String> text) {
        return rows.stream().map(r -> row(r, keys, text)).collect(Collectors.joining("/"));
    }

    static String row(DynamicObject r, String keys) {
        return row(r, keys, ReportForm::text);
    }

    static String row(DynamicObject r, String keys, Function<Object, String> text) {
        StringJoiner b = new StringJoiner(" ");
        for (String k : keys.split(",")) {
            // Each key adds one token even when its text is empty, so empty cells show as doubled
            // spaces.
            b.add(text.apply(r.get(k)));
        }
        return b.toString();
    }

    static String ids(List<DynamicObject> list) {
        // A null list, as from a cancelled F7, gives null, so assertNull works on the result. An
        // empty list gives an empty string.
        return list == null ? null : list.stream().map(o -> String.valueOf(o.get("id"))).collect(Collectors.joining(","));
    }

    static String text(ReportClient.Session s, String key) {
        return ReportForm.text(s.value(key));
    }

    /** Keys of the hidden columns. */
    static String hidden(ReportClient.Session s) {
        return s.form().getColumns().stream().filter(AbstractReportColumn::isHide).map(AbstractReportColumn::getFieldKey)
                .collect(Collectors.joining(","));
    }
}

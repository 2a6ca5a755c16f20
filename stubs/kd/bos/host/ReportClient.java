/** Stand-in for the Kingdee Cosmic client: opens a report form on a data folder and plays a script of user actions. */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.LogRecorder;
import kd.bos.orm.impl.EntityStore;

/*
 * Usage: ReportClient <dataDir[,dataDir...]> <formId> <scriptFile>. Several data folders are read as one. Script, one action a line ('#' starts a comment):
 *   param <key> <value>   custom parameter of the form show parameter (lines before the form opens)
 *   open                  opens the form (done by the first other action anyway)
 *   set <key> <value>     ids for basedata, comma-separated ids for mulbasedata, text, yyyy-MM-dd, true/false;
 *                         nothing after the key clears the field
 *   f7 <key>              opens the F7 list of a basedata field (prints the offered records, or the tip)
 *   click <key>           clicks a control
 *   pick <id,...>         picks rows in the list opened last (F7 sets the field; a list form calls back)
 *   query                 runs the query (ReportFilter.search) and prints columns and rows
 *   row <index>           selects a row of the report list
 *   op <operationKey>     runs an operation (beforeDoOperation / afterDoOperation)
 *   item <itemKey>        clicks a toolbar item
 * After each action: notifications, opened forms, changed field values and view states, new operation-log entries.
 */
public class ReportClient {
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: ReportClient <dataDir> <formId> <scriptFile>");
            System.exit(2);
        }
        String[] dirs = args[0].split(",");
        Path[] dataDirs = new Path[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            dataDirs[i] = Paths.get(dirs[i]);
        }
        Session s = new Session(args[1], dataDirs);
        for (String line : Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8)) {
            System.out.print(s.run(line));
        }
    }

    /** Opens a form as the program does; the session records everything it prints. */
    public static Session open(String formId, Map<String, Object> customParams, Path... dataDirs) {
        Session s = new Session(formId, dataDirs);
        s.params.putAll(customParams);
        s.run("open");
        return s;
    }

    public static class Session {
        private final String formId;
        private final Map<String, Object> params = new LinkedHashMap<>();
        private final StringBuilder output = new StringBuilder();
        private ReportForm form;
        private Map<String, String> shown = new HashMap<>();
        private int logsShown;

        Session(String formId, Path... dataDirs) {
            this.formId = formId;
            EntityStore.open(dataDirs);
            logsShown = LogRecorder.entries().size();
        }

        /** Runs one script line; returns what it printed. */
        public String run(String line) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                return "";
            }
            String[] p = t.split("\\s+", 3);
            StringBuilder out = new StringBuilder("> ").append(t).append('\n');
            if ("param".equals(p[0]) && form == null) {
                params.put(p[1], p.length > 2 ? p[2] : "");
                output.append(out);
                return out.toString();
            }
            if (form == null && !"open".equals(p[0])) {
                String opened = run("open");
                return form == null ? opened : opened + run(line);
            }
            try {
                if (form == null) {
                    form = new ReportForm(FormDefinitions.load(formId), params);
                    out.append("  form ").append(formId).append(" (").append(form.getDefinition().get("name")).append(")\n");
                    form.open();
                } else {
                    act(p);
                }
            } catch (KDBizException e) {
                out.append("  error: ").append(e.getMessage()).append('\n');
            } catch (RuntimeException e) {
                StackTraceElement[] at = e.getStackTrace();
                out.append("  failed: ").append(e).append(at.length > 0 ? " at " + at[0] : "").append('\n');
            }
            if (form != null) {
                if (form.takeSearched()) {
                    printReport(out);
                }
                for (String l : form.takeLines()) {
                    out.append("  ").append(l).append('\n');
                }
                Map<String, String> now = form.state();
                for (Map.Entry<String, String> e : now.entrySet()) {
                    if (!e.getValue().equals(shown.containsKey(e.getKey()) ? shown.get(e.getKey()) : "")) {
                        out.append("  ").append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
                    }
                }
                shown = now;
            }
            List<AppLogInfo> logs = LogRecorder.entries();
            for (; logsShown < logs.size(); logsShown++) {
                AppLogInfo l = logs.get(logsShown);
                out.append("  log: ").append(l).append('\n');
            }
            output.append(out);
            return out.toString();
        }

        private void act(String[] p) {
            String arg = p.length > 1 ? p[1] : "";
            switch (p[0]) {
                case "set":
                    form.setValue(arg, p.length > 2 ? p[2] : null);
                    break;
                case "f7":
                    form.f7(arg);
                    break;
                case "click":
                    form.click(arg);
                    break;
                case "pick":
                    form.pick(arg);
                    break;
                case "query":
                    form.search();
                    break;
                case "row":
                    form.selectRow(Integer.parseInt(arg));
                    break;
                case "op":
                    form.op(arg);
                    break;
                case "item":
                    form.item(arg);
                    break;
                default:
                    throw new IllegalArgumentException("unknown action " + p[0]);
            }
        }

        private void printReport(StringBuilder out) {
            List<Object[]> leaves = new ArrayList<>();
            leaves(form.getColumns(), false, leaves);
            Map<String, String> entities = new HashMap<>();
            entities(FormDefinitions.list(form.getDefinition(), "columns"), entities);
            StringBuilder head = new StringBuilder("  columns:");
            for (Object[] c : leaves) {
                head.append(' ').append(((AbstractReportColumn) c[0]).getFieldKey()).append((Boolean) c[1] ? "(hidden)" : "");
            }
            out.append(head).append('\n');
            List<DynamicObject> rows = form.getRows();
            out.append("  rows: ").append(rows.size()).append('\n');
            for (int i = 0; i < rows.size(); i++) {
                StringBuilder b = new StringBuilder("  ").append(i).append(':');
                for (Object[] c : leaves) {
                    if (!(Boolean) c[1]) {
                        String key = ((AbstractReportColumn) c[0]).getFieldKey();
                        Object v = rows.get(i).get(key);
                        b.append(' ').append(entities.containsKey(key) ? ReportForm.display(entities.get(key), v) : ReportForm.text(v))
                                .append(" |");
                    }
                }
                out.append(b, 0, b.length() - (b.charAt(b.length() - 1) == '|' ? 2 : 0)).append('\n');
            }
        }

        private static void leaves(List<AbstractReportColumn> cols, boolean hidden, List<Object[]> out) {
            for (AbstractReportColumn c : cols) {
                if (c instanceof ReportColumnGroup) {
                    leaves(((ReportColumnGroup) c).getChildren(), hidden || c.isHide(), out);
                } else {
                    out.add(new Object[]{c, hidden || c.isHide()});
                }
            }
        }

        private static void entities(List<Map<String, Object>> cols, Map<String, String> out) {
            for (Map<String, Object> c : cols) {
                if (c.get("entity") != null) {
                    out.put((String) c.get("key"), (String) c.get("entity"));
                }
                entities(FormDefinitions.list(c, "children"), out);
            }
        }

        public void set(String key, String value) {
            run("set " + key + (value == null ? "" : " " + value));
        }

        public List<DynamicObject> f7(String key) {
            run("f7 " + key);
            return form.getOpenListRows();
        }

        public void click(String key) {
            run("click " + key);
        }

        public void pick(String ids) {
            run("pick " + ids);
        }

        public List<DynamicObject> query() {
            run("query");
            return form.getRows();
        }

        public void row(int index) {
            run("row " + index);
        }

        public void op(String operateKey) {
            run("op " + operateKey);
        }

        /** Everything printed so far. */
        public String output() {
            return output.toString();
        }

        public ReportForm form() {
            return form;
        }

        public Object value(String key) {
            return form.getValue(key);
        }
    }
}

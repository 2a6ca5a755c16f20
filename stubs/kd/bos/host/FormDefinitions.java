/** Stand-in for the Kingdee Cosmic platform: loads form definitions (the plainest form of the form metadata). */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/*
 * A form definition is the classpath resource forms/<formId>.json (src/main/resources/forms):
 * {
 *   "id": "sca_wipaccumamtrpt", "name": "...", "appId": "sca",      app id handed to the form show parameter
 *   "formPlugin": "kd...WipRptPlugin",                               AbstractReportFormPlugin
 *   "queryPlugin": "kd...WipRptQuery",                               AbstractReportListDataPlugin, or:
 *   "dataHandle": "kd...SourcePlugin", "srcBlocks": [...],           run by kd.bplat.scmc.report.core.ReportDataRunner
 *   "fields": [ {"key": "org", "type": "basedata", "entity": "bos_org"},
 *               {"key": "costcenter", "type": "mulbasedata", "entity": "bos_costcenter"},
 *               {"key": "bustype", "type": "combo", "value": "ALL", "items": ["ALL", "TL"]},
 *               {"key": "x", "type": "checkbox|date|text|integer|decimal", "value": default} ],
 *   "columns": [ {"key": "x", "caption": "...", "type": "text|decimal|basedata|date|integer|qty|price|amount",
 *                 "entity": "bd_material" (basedata columns: shown by number), "hide": true (optional)},
 *                {"key": "grp", "caption": "...", "children": [ ...columns... ]} ]     a column group
 * }
 * A form published in another app names its source form with "extends": it takes the source's definition
 * and replaces the members it gives (e.g. "id", "appId").
 * Every report form also has the controls "toolbarap" (Toolbar), "reportlistap" (ReportList) and
 * "reportfilterap" (ReportFilter).
 */
public class FormDefinitions {
    @SuppressWarnings("unchecked")
    public static Map<String, Object> load(String formId) {
        try (InputStream in = FormDefinitions.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No form definition forms/" + formId + ".json");
            }
            Map<String, Object> def = new ObjectMapper().readValue(in, Map.class);
            if (def.get("extends") == null) {
                return def;
            }
            Map<String, Object> source = load((String) def.get("extends"));
            source.putAll(def);
            return source;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read form definition " + formId + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> list(Map<String, Object> def, String member) {
        Object v = def.get(member);
        return v == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) v;
    }
}

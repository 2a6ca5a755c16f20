/** Stand-in for the Kingdee Cosmic platform: a report form opened from its definition (view, data model, the platform's event order). */
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportForm implements IReportView, IDataModel {
    private final Map<String, Object> def;
    private final ReportShowParameter showParameter = new ReportShowParameter();
    private final Map<String, FieldProp> props = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final ReportList reportList = new ReportList("reportlistap");
    private final List<String> lines = new ArrayList<>();
    private final List<FormShowParameter> openedForms = new ArrayList<>();
    private final MainEntityType entityType;
    private final DynamicObject dataEntity;
    private final AbstractReportFormPlugin plugin;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private ListShowParameter openList;
    private String openListField;
    private List<DynamicObject> openListRows = new ArrayList<>();
    private boolean searched;

    public ReportForm(Map<String, Object> def, Map<String, Object> customParams) {
        this.def = def;
        String formId = (String) def.get("id");
        showParameter.setFormId(formId);
        showParameter.setAppId((String) def.get("appId"));
        showParameter.setCustomParams(customParams);
        for (Map<String, Object> f : FormDefinitions.list(def, "fields")) {
            String key = (String) f.get("key");
            String type = (String) f.get("type");
            props.put(key, new FieldProp(key, type, (String) f.get("entity")));
            controls.put(key, "basedata".equals(type) ? new BasedataEdit(key) : "mulbasedata".equals(type) ? new MulBasedataEdit(key)
                    : "text".equals(type) ? new TextEdit(key) : "date".equals(type) ? new DateTimeEdit(key) : new FieldEdit(key));
        }
        controls.put("toolbarap", new Toolbar("toolbarap"));
        controls.put("reportlistap", reportList);
        controls.put("reportfilterap", new ReportFilter("reportfilterap", this::search));
        entityType = new MainEntityType(formId);
        dataEntity = new DynamicObject(entityType);
        for (Map<String, Object> f : FormDefinitions.list(def, "fields")) {
            FieldProp p = props.get(f.get("key"));
            dataEntity.set(p.getName(), convert(p, f.get("value")));
        }
        plugin = newInstance((String) def.get("formPlugin"));
        plugin.setView(this);
        plugin.setQueryParam(queryParam);
    }

    /** Opens the form: the plug-in life cycle in the platform's order. */
    public void open() {
        EventObject e = new EventObject(this);
        plugin.initialize();
        plugin.registerListener(e);
        plugin.beforeBindData(e);
        plugin.afterBindData(e);
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className + ": " + e, e);
        }
    }

    // ---- data model ----

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        FieldProp p = props.get(key);
        if (p == null) {
            throw new IllegalArgumentException("Form " + showParameter.getFormId() + " has no field " + key);
        }
        Object old = dataEntity.get(key);
        Object nv = convert(p, value);
        dataEntity.set(key, nv);
        if (!Objects.equals(ident(old), ident(nv))) {
            plugin.propertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(old, nv)}));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    private Object convert(FieldProp p, Object v) {
        String s = v == null ? "" : v.toString().trim();
        switch (p.getType()) {
            case "basedata":
                return basedata(p.getBaseEntityId(), v);
            case "mulbasedata":
                DynamicObjectCollection col = new DynamicObjectCollection(new DynamicObjectType(p.getName()));
                for (Object item : items(v)) {
                    DynamicObject bd = basedata(p.getBaseEntityId(), item);
                    if (bd != null) {
                        DynamicObject row = col.addNew();
                        row.set("pkid", (long) col.size());
                        row.set("fbasedataid_id", bd.getPkValue());
                        row.set("fbasedataid", bd);
                    }
                }
                return col;
            case "checkbox":
                return v instanceof Boolean ? v : "true".equalsIgnoreCase(s) || "1".equals(s);
            case "integer":
                return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? 0 : Integer.parseInt(s);
            case "decimal":
                return v instanceof BigDecimal ? v : s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            case "date":
                return v == null || v instanceof Date ? v : EntityStore.parseDate(s, null);
            default:
                return s.isEmpty() && v == null ? "" : v.toString();
        }
    }

    private static List<Object> items(Object v) {
        if (v == null || "".equals(v)) {
            return new ArrayList<>();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> l = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                l.add(o.containsProperty("fbasedataid") ? o.get("fbasedataid") : o);
            }
            return l;
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) v));
        }
        return v instanceof String ? new ArrayList<Object>(Arrays.asList(((String) v).split(","))) : new ArrayList<>(Arrays.asList(v));
    }

    private static DynamicObject basedata(String entity, Object v) {
        Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (pk instanceof String) {
            String s = ((String) pk).trim();
            pk = s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
        } else if (pk instanceof Number && !(pk instanceof Long)) {
            pk = ((Number) pk).longValue();
        }
        if (pk == null || "".equals(pk) || EntityStore.get().record(entity, pk) == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** Identity of a field value, to tell whether a set changed it. */
    private static Object ident(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (Object o : items(v)) {
                ids.add(ident(o));
            }
            return ids;
        }
        return v;
    }

    // ---- view ----

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * Only appends a line to the text log; the platform shows a message on the client.
     */
    @Override
    public void showTipNotification(String msg) {
        lines.add("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        lines.add("error: " + msg);
    }

    /**
     * Empty here; in the platform this pushes the control's current value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    /**
     * Opens no page. It records the parameter and, for a list, queries and lists the records at
     * once.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        openedForms.add(parameter);
        lines.add("opened: " + parameter.getFormId() + (parameter instanceof ListShowParameter ? " list" : "")
                + (parameter.getCustomParams().isEmpty() ? "" : " " + parameter.getCustomParams()));
        if (parameter instanceof ListShowParameter) {
            showList((ListShowParameter) parameter, null);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    // ---- user actions ----

    /** Opens the F7 list of a basedata field; returns the offered records, or null when a plug-in cancelled it. */
    public List<DynamicObject> f7(String key) {
        Control c = controls.get(key);
        if (!(c instanceof BasedataEdit)) {
            throw new IllegalArgumentException(key + " is not a basedata field");
        }
        FieldProp p = props.get(key);
        ListShowParameter lp = ShowFormHelper.createShowListForm(p.getBaseEntityId(), c instanceof MulBasedataEdit, 0);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, p, lp);
        for (BeforeF7SelectListener l : ((BasedataEdit) c).getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
            if (e.isCancel()) {
                lines.add("f7 " + key + " cancelled");
                openList = null;
                openListRows = null;
                return null;
            }
        }
        lines.add("f7 " + key + ": " + p.getBaseEntityId());
        return showList(lp, key);
    }

    private List<DynamicObject> showList(ListShowParameter lp, String field) {
        List<QFilter> filters = new ArrayList<>();
        for (QFilter f : lp.getListFilterParameter().getQFilters()) {
            if (f != null) {
                filters.add(f);
            }
        }
        if (lp.getListFilterParameter().getFilter() != null) {
            filters.add(lp.getListFilterParameter().getFilter());
        }
        String entity = lp.getFormId();
        List<Map<String, Object>> recs = EntityStore.get().records(entity);
        StringBuilder sel = new StringBuilder("id");
        for (String f : new String[]{"number", "billno", "name"}) {
            if (!recs.isEmpty() && recs.get(0).containsKey(f)) {
                sel.append(',').append(f);
            }
        }
        Map<String, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : QueryServiceHelper.query(entity, sel.toString(), filters.toArray(new QFilter[0]))) {
            byId.putIfAbsent(String.valueOf(o.get("id")), o);
        }
        openList = lp;
        openListField = field;
        openListRows = new ArrayList<>(byId.values());
        for (DynamicObject o : openListRows) {
            StringBuilder b = new StringBuilder("  ");
            for (String f : sel.toString().split(",")) {
                b.append(b.length() > 2 ? " " : "").append(text(o.get(f)));
            }
            lines.add(b.toString());
        }
        if (openListRows.isEmpty()) {
            lines.add("  (no records)");
        }
        return openListRows;
    }

    /** Picks rows by id in the list open last: an F7 sets its field, a list opened by the plug-in calls back. */
    public void pick(String ids) {
        if (openList == null) {
            throw new IllegalStateException("No list is open");
        }
        List<Object> picked = new ArrayList<>();
        for (String id : ids.split(",")) {
            Object pk = null;
            for (DynamicObject o : openListRows) {
                if (String.valueOf(o.get("id")).equals(id.trim())) {
                    pk = o.get("id");
                }
            }
            if (pk == null) {
                throw new IllegalArgumentException("Record " + id.trim() + " is not in the list");
            }
            picked.add(pk);
        }
        ListShowParameter lp = openList;
        String field = openListField;
        openList = null;
        if (field != null) {
            setValue(field, lp.isMultiSelect() ? picked : picked.get(0));
            return;
        }
        CloseCallBack cb = lp.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractReportFormPlugin) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : picked) {
                rows.add(new ListSelectedRow(pk));
            }
            ((AbstractReportFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), rows));
        }
    }

    public void click(String key) {
        Control c = controls.get(key);
        if (c == null || c.getClickListeners().isEmpty()) {
            lines.add("click " + key + ": nothing listens");
            return;
        }
        for (ClickListener l : c.getClickListeners()) {
            l.click(new EventObject(c));
        }
    }

    /** Runs an operation; false when beforeDoOperation cancelled it. */
    public boolean op(String operateKey) {
        FormOperate source = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            lines.add("op " + operateKey + " refused");
            return false;
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(source, operateKey));
        return true;
    }

    /** Clicks a toolbar item: beforeItemClick on the toolbar listeners, then the item's operation. */
    public boolean item(String itemKey) {
        for (Control c : controls.values()) {
            if (c instanceof Toolbar) {
                for (ItemClickListener l : ((Toolbar) c).getItemClickListeners()) {
                    BeforeItemClickEvent e = new BeforeItemClickEvent(c, itemKey);
                    l.beforeItemClick(e);
                    if (e.isCancel()) {
                        lines.add("item " + itemKey + " refused");
                        return false;
                    }
                }
            }
        }
        return op(itemKey);
    }

    public void selectRow(int index) {
        if (index < 0 || index >= reportList.getReportModel().getRowCount()) {
            throw new IllegalArgumentException("No row " + index);
        }
        reportList.setSelectedRows(index);
    }

    /** The query, in the platform's order: verifyQuery, beforeQuery, query, column events, processRowData, afterQuery. */
    public boolean search() {
        FilterInfo filter = new FilterInfo();
        for (FieldProp p : props.values()) {
            Object v = dataEntity.get(p.getName());
            if ("mulbasedata".equals(p.getType())) {
                DynamicObjectCollection bds = new DynamicObjectCollection(new DynamicObjectType(p.getBaseEntityId()));
                for (Object o : items(v)) {
                    bds.add((DynamicObject) o);
                }
                // the platform hands an empty multi-basedata filter over as null
                v = bds.isEmpty() ? null : bds;
            }
            filter.addFilterItem(p.getName(), v, "=");
        }
        queryParam.setFilter(filter);
        plugin.setQueryParam(queryParam);
        if (!plugin.verifyQuery(queryParam)) {
            lines.add("query stopped by verifyQuery");
            return false;
        }
        plugin.beforeQuery(queryParam);
        // a data handle builds its columns itself (ReportDataRunner), from the definition's "columns" if it has them
        List<AbstractReportColumn> cols = def.get("dataHandle") != null ? new ArrayList<AbstractReportColumn>()
                : columns(FormDefinitions.list(def, "columns"));
        DataSet ds = runQuery(cols);
        if (cols.isEmpty() && ds != null) {
            for (String name : ds.getRowMeta().getFieldNames()) {
                ReportColumn c = new ReportColumn();
                c.setFieldKey(name);
                cols.add(c);
            }
        }
        plugin.afterCreateColumn(new CreateColumnEvent(this, cols));
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(reportList.getKey()));
        if (ds != null) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row r : ds) {
                DynamicObject row = rows.addNew();
                for (int i = 0; i < names.length; i++) {
                    row.set(names[i], r.get(i));
                }
            }
        }
        plugin.processRowData(reportList.getKey(), rows, queryParam);
        columns = cols;
        reportList.setRows(rows);
        plugin.afterQuery(queryParam);
        searched = true;
        return true;
    }

    private DataSet runQuery(List<AbstractReportColumn> cols) {
        try {
            if (def.get("dataHandle") != null) {
                return (DataSet) Class.forName("kd.bplat.scmc.report.core.ReportDataRunner")
                        .getMethod("run", Map.class, ReportQueryParam.class, List.class).invoke(null, def, queryParam, cols);
            }
            AbstractReportListDataPlugin query = newInstance((String) def.get("queryPlugin"));
            query.setQueryParam(queryParam);
            return query.query(queryParam, null);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<AbstractReportColumn> columns(List<Map<String, Object>> defs) {
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (Map<String, Object> d : defs) {
            AbstractReportColumn c;
            if (d.get("children") != null) {
                ReportColumnGroup g = new ReportColumnGroup();
                g.getChildren().addAll(columns(FormDefinitions.list(d, "children")));
                c = g;
            } else {
                ReportColumn rc = new ReportColumn();
                rc.setFieldType((String) d.get("type"));
                c = rc;
            }
            c.setFieldKey((String) d.get("key"));
            c.setCaption(new LocaleString(String.valueOf(d.get("caption"))));
            c.setHide(Boolean.TRUE.equals(d.get("hide")));
            cols.add(c);
        }
        return cols;
    }

    // ---- what the user sees ----

    public Map<String, Object> getDefinition() {
        return def;
    }

    public AbstractReportFormPlugin getPlugin() {
        return plugin;
    }

    /** Whether a query ran since the last call. */
    public boolean takeSearched() {
        boolean s = searched;
        searched = false;
        return s;
    }

    /** Lines shown since the last call (notifications, opened forms and lists). */
    public List<String> takeLines() {
        List<String> l = new ArrayList<>(lines);
        lines.clear();
        return l;
    }

    /** Records of the list open last (null when its F7 was cancelled). */
    public List<DynamicObject> getOpenListRows() {
        return openListRows;
    }

    public List<FormShowParameter> getOpenedForms() {
        return openedForms;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public List<DynamicObject> getRows() {
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < reportList.getReportModel().getRowCount(); i++) {
            rows.add(reportList.getReportModel().getRowData(i));
        }
        return rows;
    }

    /** Field values and view states as the user sees them (key -> shown text). */
    public Map<String, String> state() {
        Map<String, String> s = new LinkedHashMap<>();
        for (FieldProp p : props.values()) {
            s.put(p.getName(), text(dataEntity.get(p.getName())));
        }
        for (Map.Entry<String, Boolean> e : visible.entrySet()) {
            s.put(e.getKey() + " visible", String.valueOf(e.getValue()));
        }
        for (Map.Entry<String, Boolean> e : enable.entrySet()) {
            s.put(e.getKey() + " enabled", String.valueOf(e.getValue()));
        }
        for (Control c : controls.values()) {
            if (c instanceof FieldEdit && ((FieldEdit) c).isMustInput()) {
                s.put(c.getKey() + " mustinput", "true");
            }
        }
        return s;
    }

    /** A value as shown: basedata by number[id], collections joined, dates yyyy-MM-dd, decimals plain. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return display(o.getDynamicObjectType().getName(), o.getPkValue()) + "[" + o.getPkValue() + "]";
        }
        if (v instanceof DynamicObjectCollection) {
            StringBuilder b = new StringBuilder();
            for (Object o : items(v)) {
                b.append(b.length() > 0 ? "," : "").append(text(o));
            }
            return b.toString();
        }
        if (v instanceof Date) {
            String t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return t.endsWith(" 00:00:00") ? t.substring(0, 10) : t;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).compareTo(BigDecimal.ZERO) == 0 ? "0" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    /** A basedata record shown by its number (or bill number, or name); the id when the store has no such record. */
    public static String display(String entity, Object pk) {
        Map<String, Object> r = pk == null || "".equals(pk) ? null : EntityStore.get().record(entity, pk);
        if (r == null) {
            return pk == null ? "" : pk.toString();
        }
        for (String f : new String[]{"number", "billno", "name"}) {
            if (r.get(f) != null) {
                return text(r.get(f));
            }
        }
        return pk.toString();
    }
}

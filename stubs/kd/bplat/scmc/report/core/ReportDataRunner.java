/** Stand-in for the Kingdee scmc report framework: the run of a report data handle over its source blocks. */
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/*
 * Form definition members read here:
 *   "dataHandle": class name of the IReportDataHandle
 *   "srcBlocks": [ {
 *       "entity":  "sca_costrecovry",                     source entity, queried through QueryServiceHelper
 *       "fields":  [ "period", "entryentity.submaterial submaterial",          select items ("path [as] alias")
 *                    {"field": "entryentity.level", "alias": "level", "type": "Integer", "caption": "..."} ],
 *                  "type" forces the column type after the query: String Long Integer BigDecimal Double Date Boolean
 *       "sumCols": [ "qty", "amount" ],                      summed in the group
 *       "keyCols": [ ... ],                                   group keys; default: every alias not in sumCols
 *       "filter":  [ ["billstatus", "=", "C"], ["entryentity.level", ">=", 0] ]   the block's own filter
 *                  (SrcBlockConf.getDataFs), items and-ed; absent: getDataFs() is null (the handles
 *                  add their material/level filters only to a block that has one)
 *   } ]
 *   "columns": optional column list ({"key","caption","type","children"}); without it the first block's
 *              key and sum columns, in field order, make the columns handed to buildShowColumn.
 * Filters (fixed and block) name properties of the source entity, not aliases. Key columns of all blocks make ctx.getShowKeyCols(), sum columns the sums. Blocks are unioned on the
 * first block's field names. The group keeps only key and sum columns (what the transforms after union
 * add must be listed in keyCols/sumCols to survive it). Sum rows: no sum scheme is set by any handle, so
 * that step adds none; the block-entity column (setShowBlockEntity) is not produced.
 * Run: custom params -> ctx, setupCtx, blocks -> modifyBlocks, query each block (ctx fixed filters + block
 * filter) into a DataSetX, union, transFormAfterUnion, group, transFormAfterGroup, beforeAddSumRow,
 * transFormAfterAddSumRow, commit to a DataSet, transformResult, buildShowColumn -> columns.
 */
public class ReportDataRunner {

    @SuppressWarnings("unchecked")
    public static DataSet run(Map<String, Object> formDefinition, ReportQueryParam param, List<AbstractReportColumn> columns) {
        IReportDataHandle handle;
        try {
            handle = (IReportDataHandle) Class.forName((String) formDefinition.get("dataHandle")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ReportDataCtx ctx = new ReportDataCtx();
        if (param.getCustomParam() != null) {
            ctx.params.putAll(param.getCustomParam());
        }
        List<Map<String, Object>> blockDefs = (List<Map<String, Object>>) formDefinition.get("srcBlocks");
        Map<SrcBlockConf, Map<String, String>> blockFields = new IdentityHashMap<>();
        Map<String, String> types = new LinkedHashMap<>();
        Map<String, String> captions = new LinkedHashMap<>();
        List<SrcBlockConf> blocks = new ArrayList<>();
        List<String> firstAliases = null;
        for (Map<String, Object> bd : blockDefs) {
            Map<String, String> fields = new LinkedHashMap<>();
            for (Object f : (List<Object>) bd.get("fields")) {
                if (f instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) f;
                    String path = (String) m.get("field");
                    String alias = m.get("alias") == null ? path : (String) m.get("alias");
                    fields.put(alias, path.equals(alias) ? path : path + " " + alias);
                    if (m.get("type") != null) {
                        types.put(alias, (String) m.get("type"));
                    }
                    if (m.get("caption") != null) {
                        captions.put(alias, (String) m.get("caption"));
                    }
                } else {
                    String[] parts = ((String) f).trim().split("\\s+");
                    fields.put(parts[parts.length - 1], ((String) f).trim());
                }
            }
            List<String> sums = bd.get("sumCols") == null ? Collections.<String>emptyList() : (List<String>) bd.get("sumCols");
            ctx.sumCols.addAll(sums);
            if (bd.get("keyCols") != null) {
                ctx.showKeyCols.addAll((List<String>) bd.get("keyCols"));
            } else {
                for (String alias : fields.keySet()) {
                    if (!sums.contains(alias)) {
                        ctx.showKeyCols.add(alias);
                    }
                }
            }
            if (firstAliases == null) {
                firstAliases = new ArrayList<>(fields.keySet());
            }
            SrcBlockConf block = new SrcBlockConf((String) bd.get("entity"), filterOf((List<List<Object>>) bd.get("filter")));
            blockFields.put(block, fields);
            blocks.add(block);
        }

        handle.setupCtx(ctx);
        handle.modifyBlocks(blocks, ctx);
        JobSession job = AlgoX.createSession("scmc." + handle.getClass().getSimpleName());
        ctx.currentJob = job;
        DataSetX data = null;
        for (SrcBlockConf block : blocks) {
            List<QFilter> filters = new ArrayList<>();
            if (ctx.fixedFs != null) {
                filters.addAll(ctx.fixedFs);
            }
            if (block.getDataFs() != null) {
                filters.add(block.getDataFs());
            }
            String select = String.join(",", blockFields.get(block).values());
            DataSet ds = QueryServiceHelper.queryDataSet("scmc." + block.getSrcEntity(), block.getSrcEntity(), select,
                    filters.toArray(new QFilter[0]), null);
            DataSetX x = job.fromInput(new DataSetInput(forceTypes(ds, types)));
            data = data == null ? x : data.union(x.select(data.getRowMeta().getFieldNames()));
        }
        List<IDataXTransform> xTrans = new ArrayList<>();
        handle.transFormAfterUnion(xTrans, ctx);
        data = apply(data, xTrans);

        GroupbyDataSetX group = data.groupBy(ctx.showKeyCols.toArray(new String[0]));
        for (String sum : ctx.sumCols) {
            group = group.sum(sum);
        }
        data = group;
        xTrans.clear();
        handle.transFormAfterGroup(xTrans, ctx);
        data = apply(data, xTrans);
        handle.beforeAddSumRow(ctx);
        xTrans.clear();
        handle.transFormAfterAddSumRow(xTrans, ctx);
        data = apply(data, xTrans);

        DataSetOutput output = new DataSetOutput(data.getRowMeta());
        data.output(output);
        job.commit(60, TimeUnit.MINUTES);
        DataSet result = job.readDataSet(output.getId());
        List<IDataTransform> trans = new ArrayList<>();
        handle.transformResult(trans, ctx);
        for (IDataTransform t : trans) {
            result = t.doTransform(result);
        }

        List<AbstractReportColumn> cols = new ArrayList<>();
        if (formDefinition.get("columns") != null) {
            for (Map<String, Object> c : (List<Map<String, Object>>) formDefinition.get("columns")) {
                cols.add(column(c));
            }
        } else {
            for (String alias : firstAliases) {
                boolean sum = ctx.sumCols.contains(alias);
                if (sum || ctx.showKeyCols.contains(alias)) {
                    String caption = captions.containsKey(alias) ? captions.get(alias) : alias;
                    cols.add(column(alias, caption, sum ? "decimal" : "Integer".equals(types.get(alias)) ? "integer" : "text"));
                }
            }
        }
        columns.addAll(handle.buildShowColumn(cols, ctx));
        return result;
    }

    private static DataSetX apply(DataSetX data, List<IDataXTransform> transforms) {
        for (IDataXTransform t : transforms) {
            data = t.doTransform(data);
        }
        return data;
    }

    private static QFilter filterOf(List<List<Object>> items) {
        QFilter filter = null;
        for (List<Object> it : items == null ? Collections.<List<Object>>emptyList() : items) {
            if (filter == null) {
                filter = new QFilter((String) it.get(0), (String) it.get(1), it.get(2));
            } else {
                filter.and((String) it.get(0), (String) it.get(1), it.get(2));
            }
        }
        return filter;
    }

    private static DataSet forceTypes(DataSet ds, Map<String, String> types) {
        Field[] fields = ds.getRowMeta().getFields().clone();
        String[] forced = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            forced[i] = types.get(fields[i].getName());
            if (forced[i] != null) {
                try {
                    fields[i] = new Field(fields[i].getName(), (DataType) DataType.class.getField(forced[i] + "Type").get(null));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("unknown type " + forced[i], e);
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = forced[i] == null ? row.get(i) : convert(row, i, forced[i]);
            }
            rows.add(values);
        }
        return Algo.create("scmc.block").createDataSet(rows, new RowMeta(fields));
    }

    private static Object convert(Row row, int i, String type) {
        switch (type) {
            case "String":
                return row.getString(i);
            case "Long":
                return row.getLong(i);
            case "Integer":
                return row.getInteger(i);
            case "BigDecimal":
                return row.getBigDecimal(i);
            case "Boolean":
                return row.getBoolean(i);
            case "Double":
                return row.getBigDecimal(i) == null ? null : row.getBigDecimal(i).doubleValue();
            default:
                return row.getDate(i);
        }
    }

    @SuppressWarnings("unchecked")
    private static AbstractReportColumn column(Map<String, Object> c) {
        String key = (String) c.get("key");
        String caption = c.get("caption") == null ? key : (String) c.get("caption");
        if (c.get("children") == null) {
            return column(key, caption, c.get("type") == null ? "text" : (String) c.get("type"));
        }
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey(key);
        group.setCaption(new LocaleString(caption));
        for (Map<String, Object> child : (List<Map<String, Object>>) c.get("children")) {
            group.getChildren().add(column(child));
        }
        return group;
    }

    private static ReportColumn column(String key, String caption, String type) {
        ReportColumn col = new ReportColumn();
        col.setFieldKey(key);
        col.setCaption(new LocaleString(caption));
        col.setFieldType(type);
        return col;
    }
}

/*
 * Maps each row, replacing its longnumber, materialgroupnumber and materialgroup with those of the
 * map entry whose key is the row's long number or a prefix of it ending at a delimiter.
 */
package kd.macc.sca.report.clac;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.helper.MaterialGroupHelper;

/**
 * 按长编码前缀把行的物料分组替换为汇总层级上的分组
 */
public class MatTypeSumDataDealFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    Map<String, String> matTypeMap = new HashMap<>(16);

    private String longNumberDLM;

    public MatTypeSumDataDealFunction(Map<String, String> matTypeMap) {
        this.matTypeMap = matTypeMap;
        this.longNumberDLM = MaterialGroupHelper.getLongNumberDLM();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Columns stay as in the source; only the values change.
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int longNumberIndex = getSourceRowMeta().getFieldIndex("longnumber");
        int materialGroupNumberIndex = getSourceRowMeta().getFieldIndex("materialgroupnumber");
        int materialGroupIndex = getSourceRowMeta().getFieldIndex("materialgroup");
        String longnumber = rowX.getString(longNumberIndex);

        for (Map.Entry<String, String> entry : matTypeMap.entrySet()) {
            String keyVal = entry.getKey();
            String val = entry.getValue();
            // Appending the delimiter keeps a key from matching a long number that merely starts
            // with the same characters; rows with no matching key pass through unchanged.
            if (!longnumber.equals(keyVal) && !longnumber.startsWith(keyVal + longNumberDLM)) {
                continue;
            }
            // vals[0] is the group number and vals[1] is its id.
            String[] vals = val.split(" / ");
            rowX.set(longNumberIndex, keyVal);
            rowX.set(materialGroupNumberIndex, vals[0]);
            rowX.set(materialGroupIndex, Long.valueOf(vals[1]));
            break;
        }
        return rowX;
    }
}

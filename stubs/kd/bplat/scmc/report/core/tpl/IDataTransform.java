/** Stand-in for the Kingdee scmc report framework: a transform of the final DataSet. */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {
    DataSet doTransform(DataSet srcData);
}

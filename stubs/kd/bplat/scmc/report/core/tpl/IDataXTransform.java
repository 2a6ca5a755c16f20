/** Stand-in for the Kingdee scmc report framework: a transform of the DataSetX inside the job. */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {
    DataSetX doTransform(DataSetX srcData);
}

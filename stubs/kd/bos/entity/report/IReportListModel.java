/** Stand-in for the Kingdee Cosmic platform: the rows of a report list. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int row);

    int getRowCount();
}

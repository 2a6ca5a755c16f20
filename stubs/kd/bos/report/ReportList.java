/** Stand-in for the Kingdee Cosmic platform: the report list control: rows of the last query and the selected rows. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;

public class ReportList extends Control {
    private final List<DynamicObject> rows = new ArrayList<>();
    private int[] selectedRows = new int[0];

    public ReportList(String key) {
        super(key);
    }

    /**
     * Stub-only way to load rows; it also clears the selection. On the platform, the report's
     * query fills the list instead.
     */
    public void setRows(List<DynamicObject> newRows) {
        rows.clear();
        rows.addAll(newRows);
        selectedRows = new int[0];
    }

    public void setSelectedRows(int... selectedRows) {
        this.selectedRows = selectedRows;
    }

    public EntryState getEntryState() {
        return new EntryState(selectedRows.clone());
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            @Override
            public DynamicObject getRowData(int row) {
                return rows.get(row);
            }

            @Override
            public int getRowCount() {
                return rows.size();
            }
        };
    }

    public static class EntryState {
        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}

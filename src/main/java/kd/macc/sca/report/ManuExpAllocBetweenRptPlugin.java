/*
 * Adjusts the manufacturing expense report's columns after they are built, hiding or freezing them
 * according to the form's isbill, displaytype and isproductgroup values, then refreshes the report
 * list.
 */
package kd.macc.sca.report;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.events.CreateColumnEvent;

/**
 * 制造费用内部分配表插件
 */
public class ManuExpAllocBetweenRptPlugin extends ManuExpAllocRptPlugin{
	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		List<AbstractReportColumn> cols = e.getColumns();
		List<String> hideFields = Collections.singletonList("producttype");
		List<String> freezeFields = Collections.singletonList("orgnum");
		boolean isbill = (Boolean) getModel().getValue("isbill");
		String displaytype = (String)getModel().getValue("displaytype");
		boolean isProductGroup = getModel().getDataEntity().getBoolean("isproductgroup");
		for(AbstractReportColumn column:cols) {
			ReportColumn reportColumn = (ReportColumn) column;
			String key = reportColumn.getFieldKey();
			// The bill number and business date columns stay visible only when isbill is set.
			if(!isbill & (key.equals("allocbillno") || key.equals("bizdate"))) {
				reportColumn.setHide(true);
			}
			//展示维度设置-按成本中心设置
			if ("0".equals(displaytype) && (key.equals("costobject")|| key.equals("costobjectname") || key.equals("srcbillnumber") || key.equals("srcbillrow"))){
				reportColumn.setHide(true);
			}
			//展示维度 -按成本对象
			else if ("1".equals(displaytype) && (key.equals("material")|| key.equals("materialname"))){
				reportColumn.setHide(true);
			}
			if(freezeFields.contains(key)) {
				reportColumn.setFreeze(true);
			}
			// producttype is hidden unless product grouping is on, and orgnum is always frozen.
			if(!isProductGroup && hideFields.contains(key)) {
				reportColumn.setHide(true);
			}
		}
		// The report list control is updated so that it shows the changed hide and freeze flags.
		this.getView().updateView("reportlistap");
	}

}

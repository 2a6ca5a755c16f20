/*
 * Defines string constants for the field keys used by report code, so org, cost account, currency,
 * period, cost center, cost object, status, detail flag, bill number and head sub-element are
 * referred to by name instead of as repeated literals.
 */
package kd.macc.sca.report.common;

public class CalcDetailItemRptProp {

	public final static String Org = "org";
	public final static String CostAccount = "costaccount";
	public final static String Currency = "currency";
	public final static String Period = "period";

	public final static String CostCenter = "costcenter";
	public final static String CostObject = "costobject";
	public final static String BizStatus = "bizstatus";

	// 是否显示明细
	public final static String IsShowDetail = "isshowdetail";

	// 单据编号
	public final static String PomBillNo = "pombillno";

	public final static String HeadSubElement = "headsubelement";

}

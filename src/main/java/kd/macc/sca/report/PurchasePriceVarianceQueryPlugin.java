/*
 * Builds the purchase price variance report rows from cost adjustment sub-entries of create type X
 * and difference type G, limited by org, cost account, booking date range, inventory orgs and
 * materials. These are inner-joined to standard cost record sub-entries, then left-joined to
 * purchase inbound entries. Each row's materialtype is then set from the BOM settings, and the
 * rows are left-joined to approved purchase order entries. Every filter reads the same FilterInfo;
 * queryPurOrder reads it again through getQueryParam. When purchase orders are selected, the
 * result is cut down to entries of those orders settled by the chosen org.
 */
package kd.macc.sca.report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

public class PurchasePriceVarianceQueryPlugin extends AbstractReportListDataPlugin {
	
	private static final Log logger = LogFactory.getLog(PurchasePriceVarianceQueryPlugin.class);

	@Override
	public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {
		
		FilterInfo filterInfo = param.getFilter();	
		
		// 获取成本调整单
		QFilter[] adjustFilter = getAdjustQueryFilter(filterInfo);  
		DataSet costadjust = this.queryCostAdjust(adjustFilter);
		
		// 获取标准成本核算单
		QFilter[] recordFilter = getRecordQueryFilter(filterInfo);
		DataSet costrecord = this.queryCostRecord(recordFilter);
		
		// 关联成本调整单与标准成本核算单
		DataSet adjustWithRecord = costadjust.join(costrecord, JoinType.INNER).on("invbillid", "id")
				.on("invbillentryid", "entryid")
				.select(costadjust.getRowMeta().getFieldNames(), costrecord.getRowMeta().getFieldNames()).finish();
		
		// 获取采购入库单
		DataSet purinbill = this.queryPurInBill();
		
		// 关联采购入库单
		DataSet dataSet = adjustWithRecord.leftJoin(purinbill).on("bizbillid", "purinbillid")
				.on("bizbillentryid", "purentryid")
				.select(adjustWithRecord.getRowMeta().getFieldNames(), purinbill.getRowMeta().getFieldNames())
				.finish();
		
		// 获取料品关联设置
		DataSet bomSetting = queryBomSetting(getBomSettingFilter(filterInfo));
		
		// 按料品关联设置填充物料类型
		dataSet = this.unionMaterialType(dataSet, bomSetting);
		
		// 获取采购订单
		DataSet purorder = this.queryPurOrder();
		
		// 关联采购订单
		DataSet result = dataSet.leftJoin(purorder).on("mainbillid", "poid").on("mainbillentryid", "pobillentryid")
				.select(dataSet.getRowMeta().getFieldNames(), purorder.getRowMeta().getFieldNames()).finish();
		
		// With no purchase order selected, the joined rows are returned without further narrowing.
		DynamicObjectCollection po = filterInfo.getDynamicObjectCollection("purorder");
		if (po == null || po.size() <= 0) {
			return result;
		}
		Set<Object> billid = po.stream().map(item -> item.getPkValue()).collect(Collectors.toSet());
		QFilter filter = new QFilter("id", "in", billid);
		// org is cast and dereferenced with no null check; the form plugin's verifyQuery rejects a
		// query without org.
		filter.and(new QFilter("billentry.entrysettleorg", "=", ((DynamicObject) filterInfo.getValue("org")).getPkValue()));
		DataSet poEntries = QueryServiceHelper.queryDataSet("aa", "pm_purorderbill", "billentry.id as entryid", filter.toArray(), null);
	    Set<Long> poentryid = new HashSet<Long>(10);
		while(poEntries.hasNext()) {
			Row next = poEntries.next();
			poentryid.add(next.getLong("entryid"));
		}
		poEntries.close();
		// The entry ids become a literal list, e.g. {101, 205} gives "pobillentryid in (101,205)";
		// when no entry qualifies, the always-false "1 >2" returns no rows instead of leaving the
		// result unfiltered.
		String poEntryIds = StringUtils.join(poentryid, ",");
		if (StringUtils.isNotEmpty(poEntryIds)) {
			result = result.filter("pobillentryid in (" + poEntryIds + ")");
		} else {
			result = result.filter("1 >2");
		}
		return result;
	}
	
	/**
	 * 查询cal_costadjust_subentity
	 * 成本调整单子表
	 * @param filter 成本调整单子表过滤条件
	 * @return DataSet
	 */
	private DataSet queryCostAdjust(QFilter[] filter) {
		return QueryServiceHelper.queryDataSet("queryCostAdjust", "cal_costadjust_subentity",
				this.getCostAdjustFields(), filter, null);
	}
	
	/**
	 * 查询cal_costrecord_subentity
	 * 标准成本核算单子表
	 * @param recordFilter 标准成本核算单子表过滤条件
	 * @return DataSet
	 */
	private DataSet queryCostRecord(QFilter[] recordFilter) {
	    return QueryServiceHelper.queryDataSet("queryCostRecord", "cal_costrecord_subentity",
				this.getCostRecordFields(), recordFilter, null);
	}
	
	/**
	 * 查询采购入库单
	 * @return DataSet
	 */
	private DataSet queryPurInBill() {
		// Every inbound bill entry is read, without a filter; the join keys then pick the matching
		// rows.
		return QueryServiceHelper.queryDataSet("queryPurInBill", "im_purinbill",
				"id purinbillid,billentry.id purentryid,supplier,supplier.internal_company as innerorg,billentry.mainbillid mainbillid,billentry.mainbillentryid mainbillentryid",
				null, null);
	}
	
	/**
	 * 查询采购订单
	 * @return DataSet
	 */
	private DataSet queryPurOrder() {
		// Reads the filter from the plugin's own query parameter rather than taking it as an
		// argument; only orders with billstatus C are kept, and selected orders narrow the ids
		// further.
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		DynamicObjectCollection purorder = filterInfo.getDynamicObjectCollection("purorder");
		QFilter filter = new QFilter("billstatus", "=", "C");
		if (purorder != null && purorder.size() > 0) {
			filter.and(new QFilter("id", "in", purorder.stream().map(item -> item.getPkValue()).collect(Collectors.toSet())));	
		}
		// conmbillno carries the source bill number only when the entry's source entity is the
		// purchase contract; otherwise it is an empty string.
		return QueryServiceHelper.queryDataSet("queryPurOrder", "pm_purorderbill",
				"id poid,billno pobillno,settlecurrency,exratedate,exchangerate,auditdate,billentry.id pobillentryid,billentry.price poprice,case when billentry.srcbillentity='conm_purcontract' then billentry.srcbillnumber else '' end conmbillno, billentry.seq as poentryseq", filter.toArray(), null);
	}
	
	/**
	 * 查询cad_bomsetting
	 * 料品关联设置
	 * @param filter 料品关联设置过滤条件
	 * @return DataSet
	 */
	private DataSet queryBomSetting(QFilter[] filter) {
	    return QueryServiceHelper.queryDataSet("queryBomSetting", "cad_bomsetting",
				"material bommaterial,costtype,isdowncalc,effectdate,expdate", filter, null);
	}
	
	/**
	 * Returns a new dataset with the same fields, where materialtype is "A" if any BOM setting for
	 * the row's cost type and material is down-calculated and valid on bizdate, and "B" otherwise.
	 * Every row is held in an in-memory list before the dataset is built.
	 */
	private DataSet unionMaterialType(DataSet costadjust, DataSet bomSetting) {
		// Settings are grouped under the key costtype@material, e.g. "5@1001"; several settings
		// for one key are all kept and checked in query order.
		Map<String, List<MaterialType>> map = new HashMap<>();
		while (bomSetting.hasNext()) {
			
			Row bom = bomSetting.next();
			Long material = bom.getLong("bommaterial");
			Long costtype = bom.getLong("costtype");
			MaterialType materialType = new MaterialType(bom.getDate("effectdate"), bom.getDate("expdate"), bom.getBoolean("isdowncalc"));
			map.computeIfAbsent(costtype + "@" + material, item-> new ArrayList<>()).add(materialType);
		}
		DataSet copy = costadjust.copy();
		RowMeta rowMeta = copy.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
		List<Object[]> list = new ArrayList<>(10);
		while (copy.hasNext()) {
			Row row = copy.next();
			Long materialnum = row.getLong("materialnum");
			Long costtype = row.getLong("costtype");
			Date bizdate = row.getDate("bizdate");
			List<MaterialType> materialTypes = map.get(costtype + "@" + materialnum);
			// "B" is the default when there is no setting or none matches.
			String mType = "B";
			if(materialTypes != null && materialTypes.size() > 0) {
				for (MaterialType type : materialTypes) {
					Date startDate = type.getStartDate();
					Date endDate = type.getEndDate();
					boolean isDown = type.getIsDown();
					// Both bounds are inclusive, and a setting with a missing date is skipped.
					// Example: effect 100, expiry 200, bizdate 150 and isDown true gives "A"; the
					// same window with isDown false leaves "B". The first match ends the loop.
					if(startDate != null && endDate != null && startDate.getTime() <= bizdate.getTime() && bizdate.getTime() <= endDate.getTime() && isDown) {
						mType = "A";
						break;
					}
				}
			}
			// Each value is placed at its field index in rowMeta, so the new rows line up with the
			// metadata passed to createDataSet.
			Object[] objects = new Object[fieldNames.length];
			for (String name : fieldNames) {
				if("materialtype".equals(name)) {
					objects[rowMeta.getFieldIndex(name)] = mType;
				}else {
					objects[rowMeta.getFieldIndex(name)] = row.get(name);
				}
			}
			
			list.add(objects);
		}
		return Algo.create("macc.cad.rpt.bomsetting").createDataSet(list.iterator(), rowMeta);
		
	}

	/**
	 * 生成cal_costadjust_subentity的过滤条件
	 * @param filterInfo 过滤信息
	 * @return 生成cal_costadjust_subentity的过滤条件
	 * @throws ParseException 日期解析失败
	 */
	private QFilter[] getAdjustQueryFilter(FilterInfo filterInfo) throws ParseException {
		
		// 创建类型、差异类型
		QFilter filter = new QFilter("createtype", "=", "X");
		filter.and(new QFilter("difftype", "=", "G"));

		// 核算组织
		DynamicObject org = filterInfo.getDynamicObject("org");
		if (org != null) {
			filter.and(new QFilter("calorg", "=", org.getPkValue()));
		}
		
		// 成本账簿
		DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
		if (costaccount != null) {
			filter.and(new QFilter("costaccount", "=", costaccount.getPkValue()));
		}
		
		// 时间范围
        Date enddate = filterInfo.getDate("enddate");
        // The pattern prints the literal 23:59:59, and parsing that string with a real time
        // pattern moves enddate to the last second of its day, so the whole end day is included.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
        if (null != enddate) {
            final String end = format.format(enddate);
            enddate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end);
        }
        Date startdate = filterInfo.getDate("startdate");
        // The literal 00:00:00 is printed and then matched again on parse, which truncates
        // startdate to midnight.
        final SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        if (null != startdate) {
            final String start = format2.format(startdate);
            startdate = format2.parse(start);
        }
        
        // Both bounds are inclusive, so the range runs from the start day's midnight to the end
        // day's 23:59:59.
        filter.and(new QFilter("bookdate", ">=", startdate));
        filter.and(new QFilter("bookdate", "<=", enddate));
		
		// 库存组织
		DynamicObjectCollection invorgs = filterInfo.getDynamicObjectCollection("invorg");
		if (invorgs != null && invorgs.size() > 0) {
			Set<Object> invorgIds = invorgs.stream().map(item -> item.getPkValue()).collect(Collectors.toSet());
			filter.and(new QFilter("entryentity.storageorgunit", "in", invorgIds));
		}
		
		// 料品
		DynamicObjectCollection material = filterInfo.getDynamicObjectCollection("material");
		if (material != null && material.size() > 0) {
			Set<Object> materialIds = material.stream().map(item -> item.getPkValue()).collect(Collectors.toSet());
			filter.and(new QFilter("entryentity.material", "in", materialIds));
		}
		
		// 业务对象
		filter.and(new QFilter("entryentity.invbizentityobject", "=", "cal_costrecord"));
		logger.info(filter.toString());
		return filter.toArray();
		
	}
	
	/**
	 * 生成cal_costrecord_subentity的过滤条件
	 * @param filterInfo 过滤信息
	 * @return 生成cal_costrecord_subentity的过滤条件
	 */
	private QFilter[] getRecordQueryFilter(FilterInfo filterInfo) {
		
		// 成本要素
		QFilter filter = new QFilter("entry.subentrycostelement.costsubelement.number", "=", "SE001");
		
		// 核算组织
		DynamicObject org = filterInfo.getDynamicObject("org");
		if (org != null) {
			filter.and(new QFilter("calorg", "=", org.getPkValue()));
		}
		
		// 成本账簿
		DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
		if (costaccount != null) {
			filter.and(new QFilter("costaccount", "=", costaccount.getPkValue()));
		}
		
		// Besides dropping rows with no standard cost, this keeps the diffrate expression in
		// getCostRecordFields from dividing by zero.
		filter.and(new QFilter("entry.subentrycostelement.sub_unitstandardcost", "!=", 0));
		logger.info(filter.toString());
		return filter.toArray();
		
	}
	
	/**
	 * Builds the filter for approved BOM settings of the cost account's cost type whose validity
	 * overlaps the report range. It returns null instead of an array when the selected cost
	 * account has no cost type. Unlike getAdjustQueryFilter, the dates are used as stored, without
	 * moving them to the day's start or end.
	 */
	private QFilter[] getBomSettingFilter(FilterInfo filterInfo) {
		QFilter filter = new QFilter("status", "=", "C");
		DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
		if(costaccount != null) {
			DynamicObject costtype = costaccount.getDynamicObject("costtype");
			if(costtype == null) return null;
			filter.and(new QFilter("costtype", "=", costtype.getPkValue()));
		}
		
		Date enddate = filterInfo.getDate("enddate");
        Date startdate = filterInfo.getDate("startdate");
        
        // Overlap test: a setting effective up to enddate and expiring on or after startdate is
        // included, even if it covers only part of the range.
        filter.and(new QFilter("effectdate", "<=", enddate));
        filter.and(new QFilter("expdate", ">=", startdate));
        return filter.toArray();
	}
	
	/**
	 * cal_costadjust_subentity的字段
	 * @return 查询字段
	 */
	private String getCostAdjustFields() {
		// materialtype is selected as an empty literal only to reserve the column that
		// unionMaterialType fills; costtype and materialnum form its lookup key.
		return "calorg as orgnum,costaccount as costaccountnum,costaccount.costtype as costtype,billtype,entryentity.storageorgunit as invorgnum,entryentity.material as materialnum,billno,biztype as settletype,createtype,entryentity.invbillnum as invbillno,entryentity.invbillid as invbillid,entryentity.invbillentryid as invbillentryid ,billstatus,currency,'' materialtype";
	}
	
	/**
	 * cal_costrecord_subentity的字段
	 * @return 查询字段
	 */
	private String getCostRecordFields() {
		// bizdate is the entry's audit time, used for the BOM date match. purdiffamt is (actual
		// minus standard) times quantity, and diffrate is (actual over standard minus 1) times
		// 100. Example: actual 12, standard 10, quantity 5 gives purdiffamt 10 and diffrate 20.
		return "id as id,entry entryid,billnumber purinbillno,bizbillid,entry.bizbillentryid bizbillentryid,biztype,invscheme,entry.srcbillnumber purbillno,entry.audittime as bizdate,entry.baseunit invunit,entry.subentrycostelement.sub_baseqty invqty,entry.subentrycostelement.sub_unitactualcost price,entry.subentrycostelement.sub_unitstandardcost stdprice,(entry.subentrycostelement.sub_unitactualcost*entry.subentrycostelement.sub_baseqty-entry.subentrycostelement.sub_unitstandardcost*entry.subentrycostelement.sub_baseqty) as purdiffamt,(entry.subentrycostelement.sub_unitactualcost/entry.subentrycostelement.sub_unitstandardcost - entry.subentrycostelement.sub_unitstandardcost/entry.subentrycostelement.sub_unitstandardcost)*100 diffrate";
	}
	
	/**
	 * One BOM setting's validity window and down-calculation flag, stored under its cost type and
	 * material key.
	 */
	private static class MaterialType {
		private Date startDate;
		private Date endDate;
		private boolean isDown;
		
		MaterialType(Date startDate, Date endDate, Boolean isDown){
			this.startDate = startDate;
			this.endDate = endDate;
			this.isDown = isDown;
		}
		
		public Date getStartDate() {
			return startDate;
		}
		public Date getEndDate() {
			return endDate;
		}
		public boolean getIsDown() {
			return isDown;
		}
	}
}

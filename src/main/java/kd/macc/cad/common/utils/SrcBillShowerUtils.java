/*
 * Opens a list of one entity, limited to given primary keys, from the current view.
 */
package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 联查单据
 */
public class SrcBillShowerUtils {

    /**
     * 在当前界面打开单据列表，只列出给定主键的单据
     */
    public static void showSearchUpBill(IFormView view, String entityNumber, List<Object> pkIds) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entityNumber, true, 0);
        // The filter is added to the list's own filter parameter; an empty pkIds gives an
        // in-filter over nothing.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", pkIds));
        view.showForm(parameter);
    }
}

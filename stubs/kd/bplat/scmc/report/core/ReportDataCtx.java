/** Stand-in for the Kingdee scmc report framework: the context of one report run. */
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class ReportDataCtx {
    private static final Log LOG = LogFactory.getLog(ReportDataCtx.class);
    final Map<String, Object> params = new HashMap<>();
    final Set<String> sumCols = new LinkedHashSet<>();
    Set<String> showKeyCols = new LinkedHashSet<>();
    List<QFilter> fixedFs = new ArrayList<>();
    JobSession currentJob;

    public Object getParam(String key) {
        return params.get(key);
    }

    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }

    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }

    /** No block-entity column in this stand-in (see ReportDataRunner). */
    public void setShowBlockEntity(boolean showBlockEntity) {
    }

    /** No total-qty column in this stand-in. */
    public boolean isShowTotalQty() {
        return false;
    }

    public JobSession getCurrentJob() {
        return currentJob;
    }

    public void logInfo(String msg) {
        LOG.info(msg);
    }
}

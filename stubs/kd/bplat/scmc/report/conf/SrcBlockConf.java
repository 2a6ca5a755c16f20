/** Stand-in for the Kingdee scmc report framework: one source block (entity and its own filter, changed in place by modifyBlocks). */
package kd.bplat.scmc.report.conf;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {
    private final String srcEntity;
    private QFilter dataFs;

    public SrcBlockConf(String srcEntity, QFilter dataFs) {
        this.srcEntity = srcEntity;
        this.dataFs = dataFs;
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    public QFilter getDataFs() {
        return dataFs;
    }
}

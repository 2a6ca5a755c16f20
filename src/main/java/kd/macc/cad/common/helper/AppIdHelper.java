/*
 * Resolves the app code a form was opened under, and falls back to sca when there is none.
 */
package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;
import org.apache.commons.lang.StringUtils;

/**
 * 当前应用编码
 */
public class AppIdHelper {

    /**
     * 表单打开时所在应用的编码，没有时按标准成本核算（sca）
     */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        // A null view gives null here, so the same sca fallback covers it.
        String appId = view == null ? null : view.getFormShowParameter().getAppId();
        return StringUtils.isEmpty(appId) ? "sca" : appId;
    }
}

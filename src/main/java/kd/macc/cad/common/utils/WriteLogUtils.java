/*
 * Builds AppLogInfo records from the request context and passes them to the given log service. The
 * three entry points differ in where the app and org come from: the entity's metadata, an explicit
 * app code, or a report filter model. buildLogInfo fills the shared fields.
 */
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 业务操作日志
 */
public class WriteLogUtils {

    /**
     * 按实体所属应用记日志
     */
    public static void addLog(ILogService logService, RequestContext requestContext, String opName, String opDescription,
                              String entityName) {
        // The app id is read from the entity's metadata; the org is the request's current org.
        String appId = EntityMetadataCache.getDataEntityType(entityName).getAppId();
        logService.addLog(buildLogInfo(requestContext, opName, opDescription, entityName, appId, requestContext.getOrgId()));
    }

    /**
     * 按应用编码记日志
     */
    public static void writeLog(ILogService logService, RequestContext requestContext, String opName, String opDescription,
                                String entityName, String appNum) {
        // appNum goes straight to AppMetadataCache, so it must be a value that lookup can resolve.
        logService.addLog(buildLogInfo(requestContext, opName, opDescription, entityName, appNum, requestContext.getOrgId()));
    }

    /**
     * 按报表过滤界面记日志：应用取表单所属应用，组织取过滤条件的核算组织
     */
    public static void writeLog(ILogService logService, RequestContext requestContext, String opName, String opDescription,
                                String entityName, IDataModel model) {
        Object org = model.getValue("org");
        // Uses the filter's org when it holds a base-data object; otherwise, for example when no
        // org is chosen, it falls back to the request's org.
        long orgId = org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : requestContext.getOrgId();
        // The app is taken from the model's entity type, not from entityName.
        logService.addLog(buildLogInfo(requestContext, opName, opDescription, entityName,
                model.getDataEntityType().getAppId(), orgId));
    }

    private static AppLogInfo buildLogInfo(RequestContext requestContext, String opName, String opDescription,
                                           String entityName, String appId, long orgId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(requestContext.getCurrUserId());
        // Converts the app code to the app's id through the metadata cache.
        logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
        logInfo.setBizObjID(entityName);
        logInfo.setOrgID(orgId);
        // The time comes from TimeServiceHelper.
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(requestContext.getClient());
        logInfo.setClientIP(requestContext.getLoginIP());
        // The client type is also used as the client name.
        logInfo.setClientName(requestContext.getClient());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        return logInfo;
    }
}

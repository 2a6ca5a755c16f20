/** Stand-in for the Kingdee Cosmic platform: one operation-log entry (keeps what the client shows; the rest is taken and dropped). */
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private Long userID;
    private long orgID;
    private String bizObjID;
    private String opName;
    private String opDescription;

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public void setBizAppID(String bizAppID) {
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpTime(Date opTime) {
    }

    public void setClientType(String clientType) {
    }

    public void setClientIP(String clientIP) {
    }

    public void setClientName(String clientName) {
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    @Override
    public String toString() {
        return "[" + bizObjID + "] " + opName + ": " + opDescription + " (user " + userID + ", org " + orgID + ")";
    }
}

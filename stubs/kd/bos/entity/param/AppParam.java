/*
 * Stand-in for the host platform's app parameter key; parameters here are held per app alone.
 */
package kd.bos.entity.param;

public class AppParam {
    private final String appId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}

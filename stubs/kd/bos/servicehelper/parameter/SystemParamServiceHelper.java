/*
 * Stand-in for the host platform's system parameter service: app parameters held in memory per
 * app id and key; setAppParameter sets one.
 */
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return PARAMS.get(appParam.getAppId() + "/" + key);
    }

    public static void setAppParameter(String appId, String key, Object value) {
        PARAMS.put(appId + "/" + key, value);
    }
}

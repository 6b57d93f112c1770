// Stand-in for the platform class kd.bos.kdtx.sdk.session.ec.ECGlobalSession: the distributed
// transaction service is not to be had, so it keeps what the last session was given for the host.
package kd.bos.kdtx.sdk.session.ec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;

public class ECGlobalSession {

	/** host: what the last session was given: "name", "service", "method", "param", "businessInfo" and so on. */
	public static final Map<String, Object> LAST = new LinkedHashMap<>();

	public static void begin(String name, DBRoute route, Propagation propagation) {
		LAST.clear();
		LAST.put("name", name);
		LAST.put("route", route);
		LAST.put("propagation", propagation);
	}

	public static void register(String appId, String cloudId, String service, CommonParam param, String method) {
		LAST.put("service", service);
		LAST.put("method", method);
		LAST.put("param", param);
	}

	public static void setBusinessType(String businessType) {
		LAST.put("businessType", businessType);
	}

	public static void setBusinessInfo(List<String> businessInfo) {
		LAST.put("businessInfo", businessInfo);
	}

	public static void setAsync(boolean async) {
		LAST.put("async", async);
	}
}

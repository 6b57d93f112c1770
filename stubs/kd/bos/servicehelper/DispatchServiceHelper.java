// Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper: the serial-number
// services are not to be had, so each call is recorded for the host and answered as set.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DispatchServiceHelper {

	/** host: each call made, in order, as {service, method, args}. */
	public static final List<Object[]> CALLS = new ArrayList<>();
	/** host: the answer of each method; a test may set one. */
	public static final Map<String, Object> ANSWERS = new HashMap<>();

	static {
		reset();
	}

	public static Object invokeBizService(String appId, String cloudId, String service, String method,
			Object... args) {
		CALLS.add(new Object[] {service, method, args});
		return ANSWERS.get(method);
	}

	/** host: forgets the calls and sets the default answers back. */
	public static void reset() {
		CALLS.clear();
		ANSWERS.clear();
		Map<String, Object> success = new HashMap<>();
		success.put("result", true);
		ANSWERS.put("handleSNByBillOperate", success);
		ANSWERS.put("validateSNByBillOperate", new HashMap<>());
		ANSWERS.put("validateSNBySingleBillOperate", new HashMap<>());
	}
}

/*
 * Gives each test a fresh store through setUpStore, holding org 100, a serial-controlled material
 * and an enabled serial config. It also provides helpers that build bills and filters, run an
 * operation through SNHandleOpAction, and pick the recorded service calls of one method.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.bizrule.asyncop.sn.SNHandleOpAction;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The example's data, as the platform would hold it: org 100, a serial material and a serial config. */
public abstract class SNTestBase {

	protected DynamicObject org;
	protected DynamicObject serialMaterial;
	protected DynamicObject serialConfig;

	@Before
	public void setUpStore() {
		// The store, the recorded calls, the canned answers and the last transaction are static
		// and shared, so each is reset before every test to keep tests independent.
		SaveServiceHelper.clear();
		DispatchServiceHelper.reset();
		ECGlobalSession.LAST.clear();
		org = SNHandleOpExample.record("bos_org");
		org.set("id", 100L);
		serialMaterial = SNHandleOpExample.material(org, true);
		serialConfig = SNHandleOpExample.config("", "");
	}

	protected DynamicObject bill(DynamicObject... materials) {
		return SNHandleOpExample.bill(org, materials);
	}

	/**
	 * Builds a one-row condition in the JSON shape FilterCondition reads. For example,
	 * filter("billtype", "A") gives a filterRow with fieldName billtype, compareType = and value
	 * A.
	 */
	protected static String filter(String field, String value) {
		return "{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"=\",\"value\":\"" + value + "\"}]}";
	}

	/**
	 * Each run uses a new SNHandleOpAction, so no action state carries over between operations.
	 */
	protected static Map<String, List<String>> run(String operation, DynamicObject... bills) {
		return OperationServiceHelper.executeOperate(operation, new SNHandleOpAction(), bills);
	}

	/** The arguments of each recorded call of the service method. */
	protected static List<List<Object>> calls(String method) {
		List<List<Object>> result = new ArrayList<>();
		for (Object[] call : DispatchServiceHelper.CALLS) {
			// call[1] holds the method name and call[2] its argument array, as the example prints
			// them.
			if (method.equals(call[1])) {
				result.add(Arrays.asList((Object[]) call[2]));
			}
		}
		return result;
	}
}

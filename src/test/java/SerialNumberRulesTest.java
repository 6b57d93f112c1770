/*
 * Checks the cases where SNHandleOpAction is expected either to skip serial work or to refuse an
 * operation. These are a config filter that does not select the bill, a material without serial
 * control, an entry row without a material, a bill without an org, and virtual or init bills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class SerialNumberRulesTest extends SNTestBase {

	/**
	 * No carrying, validation or master update call may be recorded and no transaction may be
	 * registered.
	 */
	private static void assertNoSerialWork() {
		assertTrue(calls("carryingSerialNumber").isEmpty());
		assertTrue(calls("validateSNByBillOperate").isEmpty());
		assertTrue(calls("handleSNByBillOperate").isEmpty());
		assertTrue(ECGlobalSession.LAST.isEmpty());
	}

	/**
	 * The operation must throw KDBizException with exactly this message, and returning normally
	 * fails the test with the operation's name.
	 */
	private static void assertRefused(String operation, DynamicObject bill, String message) {
		try {
			run(operation, bill);
			fail(operation);
		} catch (KDBizException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void aConfigWhoseFilterDoesNotSelectTheBillIsNotUsed() {
		// The config selects only billtype B, so a type A bill goes through save, submit and audit
		// with no serial work. Submit updates the serial master only once the bill is switched to
		// B.
		serialConfig.set("billfilter", filter("billtype", "B"));
		DynamicObject bill = bill(serialMaterial);
		bill.set("billtype", "A");
		run("save", bill);
		run("submit", bill);
		run("audit", bill);
		assertNoSerialWork();
		bill.set("billtype", "B");
		run("save", bill);
		run("submit", bill);
		assertEquals(1, calls("handleSNByBillOperate").size());
	}

	@Test
	public void aMaterialWithoutSerialControlMakesNoServiceCall() {
		DynamicObject bill = bill(SNHandleOpExample.material(org, false));
		run("save", bill);
		run("submit", bill);
		run("audit", bill);
		assertNoSerialWork();
	}

	@Test
	public void aRowWithoutMaterialOrABillWithoutOrgIsRefusedOnSubmitAndAuditOnly() {
		// The config names the material column only through materialmastercol.
		serialConfig.set("materialcol", "");
		serialConfig.set("materialmastercol", "billentry.material");
		DynamicObject noMaterial = bill((DynamicObject) null);
		DynamicObject noOrg = bill(serialMaterial);
		noOrg.set("org", null);
		// For each bill, the message that submit and audit must throw: for the bill without a
		// material it names the first entry row, and for the bill without an org it asks for the
		// inventory org field mapped to the serial master.
		Object[][] cases = {{noMaterial, "获取第1行分录物料失败，无法更新序列号主档，请检查序列号服务配置。"},
				{noOrg, "请选择序列号主档映射的库存组织字段值。"}};
		for (Object[] c : cases) {
			DynamicObject bill = (DynamicObject) c[0];
			// Save and delete are expected to pass these bills without an exception.
			run("save", bill);
			run("delete", bill);
			assertRefused("submit", bill, (String) c[1]);
			assertRefused("audit", bill, (String) c[1]);
		}
	}

	@Test
	public void virtualAndInitBillsAreLeftOut() {
		// Each flag is tried on a fresh bill of its own. With either flag set, a full save, submit
		// and audit run neither updates the serial master nor registers a transaction.
		for (String flag : new String[] {"isvirtualbill", "isinitbill"}) {
			DynamicObject bill = bill(serialMaterial);
			bill.set(flag, true);
			run("save", bill);
			run("submit", bill);
			run("audit", bill);
			assertTrue(calls("handleSNByBillOperate").isEmpty());
			assertTrue(ECGlobalSession.LAST.isEmpty());
		}
	}
}

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.ext.scmc.bizrule.asyncop.sn.SNHandleOpAction;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the platform's part: keeps a serial-controlled material and a serial config in the
 * stand-in's store, then runs the operations named on the command line (save submit audit when
 * none) on a new purchase-in bill through SNHandleOpAction.
 */
public class SNHandleOpExample {

	public static void main(String[] args) {
		DynamicObject org = record("bos_org");
		org.set("id", 100L);
		DynamicObject material = material(org, true);
		config("", "");
		// The same material twice gives two rows, typed SN-001 and SN-002.
		DynamicObject bill = bill(org, material, material);

		// With no arguments the order is save, submit, audit, because submitting a bill that was
		// never saved is refused while its materials are under serial control.
		List<String> operations = Arrays.asList(args.length == 0 ? new String[] {"save", "submit", "audit"} : args);
		for (String operation : operations) {
			System.out.println("== " + operation);
			// Recorded calls and the last transaction are cleared here, so each operation prints
			// only its own.
			DispatchServiceHelper.CALLS.clear();
			ECGlobalSession.LAST.clear();
			try {
				Map<String, List<String>> result = OperationServiceHelper.executeOperate(operation,
						new SNHandleOpAction(), new DynamicObject[] {bill});
				System.out.println("field keys: " + result.get("fieldKeys"));
				System.out.println("messages: " + result.get("messages"));
			} catch (RuntimeException e) {
				System.out.println("error: " + e.getMessage());
			}
			for (Object[] call : DispatchServiceHelper.CALLS) {
				System.out.println("service call: " + call[0] + "." + call[1] + Arrays.deepToString((Object[]) call[2]));
			}
			if (!ECGlobalSession.LAST.isEmpty()) {
				System.out.println("transaction: " + ECGlobalSession.LAST);
			}
			// The store is not cleared between operations, so relations from earlier operations
			// are listed again.
			for (DynamicObject relation : SaveServiceHelper.records("sbs_billsnrelation")) {
				System.out.print("relation " + relation.getPkValue() + ": bill " + relation.get("billid") + " entry "
						+ relation.get("entryid") + " serial numbers");
				relation.getDynamicObjectCollection("entryentity").forEach(sn -> System.out.print(" " + sn.get("snnumber")));
				System.out.println();
			}
		}
	}

	static DynamicObject record(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	/** A stored material whose inventory info in the org has serial control or not. */
	static DynamicObject material(DynamicObject org, boolean enableSerial) {
		DynamicObject material = record("bd_material");
		// The material is saved first so it has an id, which becomes its own masterid and the
		// inventory info's masterid.
		SaveServiceHelper.save(new DynamicObject[] {material});
		material.set("masterid", material.getPkValue());
		DynamicObject invInfo = record("bd_materialinventoryinfo");
		invInfo.set("masterid", material.getPkValue());
		invInfo.set("createorg", org);
		invInfo.set("enableserial", enableSerial);
		// Saved again to store the masterid and the inventory info.
		SaveServiceHelper.save(new DynamicObject[] {material, invInfo});
		return material;
	}

	/** A stored, enabled serial config for billentry rows of im_purinbill, mapping invorg to the bill's org. */
	static DynamicObject config(String billfilter, String materialMasterCol) {
		DynamicObject billObj = record("bos_entityobject");
		billObj.set("id", "im_purinbill");
		billObj.set("number", "im_purinbill");
		DynamicObject config = record("sbs_snbillconfig");
		config.set("enable", true);
		config.set("srcbillobj", billObj);
		config.set("srcbillentry", "billentry");
		config.set("materialcol", "billentry.material");
		config.set("materialmastercol", materialMasterCol);
		config.set("billfilter", billfilter);
		DynamicObject mapping = config.getDynamicObjectCollection("snmainfentry").addNew();
		mapping.set("snmainfcol", "invorg");
		mapping.set("snmainfsrcbillcol", "org");
		SaveServiceHelper.save(new DynamicObject[] {config});
		return config;
	}

	/** A new im_purinbill of the org with a row for each material, typed serial numbers SN-001, SN-002 … */
	static DynamicObject bill(DynamicObject org, DynamicObject... materials) {
		EntityType billType = new BillEntityType("im_purinbill", "billno", "org", "billtype")
				.addEntry(new EntryType("billentry", "material", "serialnumber"));
		DynamicObject bill = new DynamicObject(billType);
		bill.set("org", org);
		for (DynamicObject material : materials) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("material", material);
			// Row seq 1 gives "SN-001" and seq 12 gives "SN-012".
			row.set("serialnumber", String.format("SN-%03d", row.getInt("seq")));
		}
		return bill;
	}
}

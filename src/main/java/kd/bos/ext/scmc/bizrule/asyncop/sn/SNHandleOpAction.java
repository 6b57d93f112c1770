/*
 * Hooks serial-number handling into bill operations as an operation business rule.
 * onPreparePropertys loads the entry fields, the "1"-suffixed sub-entry fields and the bill type's
 * serial columns. onAddValidators attaches SerialNumberSaveValidator for the matching operation
 * types. endOperationTransaction then passes the bills to SerialNumberHelper by operation key. For
 * a save, validator setup must run first, since it records in isFromDataBase whether the bills
 * were loaded from the database.
 */
package kd.bos.ext.scmc.bizrule.asyncop.sn;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.sn.constant.SCMCBillEntryConst;
import kd.bos.ext.scmc.sn.helper.SerialNumberHelper;
import kd.bos.ext.scmc.validation.SerialNumberSaveValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * <p>
 * 序列号处理触发
 * </p>
 * 
 */
public class SNHandleOpAction extends AbstractOpBizRuleAction {

	/**
	 * Stays true unless a save with at least one bill reads the real state from the first bill.
	 */
	private boolean isFromDataBase = true;
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		SCMCBillEntryConst.getSelectorListForAcc().forEach(fieldKey -> e.getFieldKeys().add(fieldKey));
		getSubEntryList().forEach(fieldKey -> e.getFieldKeys().add(fieldKey));
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("billentry.seq");
		e.getFieldKeys().add("billentry.afterentity.seq");

		String billType = this.billEntityType.getName();
		Set<String> serialCols = SerialNumberHelper.getSerialCols(billType);
		e.getFieldKeys().addAll(serialCols);
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator choice uses the metadata "type", while endOperationTransaction uses the
		// event's operation key.
		String operationKey = (String) this.operateMeta.get("type");
		if ("save".equals(operationKey)) {
			// 如果不是修改态，不需要校验
			DynamicObject[] dataEntities = e.getDataEntities();
			if (dataEntities == null || dataEntities.length == 0) {
				return;
			}
			// Only the first bill's state is read, and it stands for the whole batch.
			isFromDataBase = dataEntities[0].getDataEntityState().getFromDatabase();
			if(isFromDataBase){
				e.addValidator(new SerialNumberSaveValidator());
			}
		}else if("delete".equals(operationKey) || "submit".equals(operationKey)|| "unaudit".equals(operationKey)){
			e.addValidator(new SerialNumberSaveValidator());
		}
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// try-with-resources closes the trace span even when the empty-bill error below is thrown.
		try (final TraceSpan ts = Tracer.create("BillTplSaveOp", "endOperationTransaction")) {
			DynamicObject[] entities = e.getDataEntities();
			if (entities == null || entities.length == 0) {
				throw new KDBizException(ResManager.loadKDString("单据不存在！", "SNHandleOpAction_0",
						"bos-ext-scmc", new Object[0]));
			}

			String operationKey = e.getOperationKey();
			if ("save".equals(operationKey)) {
				SerialNumberHelper.saveSNHandle(entities, isFromDataBase);
			}
			else if("delete".equals(operationKey)){
				SerialNumberHelper.operateCallSNService(e.getDataEntities(),operationKey);
			}
			else if ("audit".equals(operationKey)) {
				SerialNumberHelper.callSnService(entities, operationKey);
			} else if ("submit".equals(operationKey) || "unsubmit".equals(operationKey)
					|| "unaudit".equals(operationKey)) {
				SerialNumberHelper.operateCallSNService(e.getDataEntities(),operationKey);
			}
		}
	}

	public static List<String> getSubEntryList(){
		// The list is built fresh on each call, so the suffix is added only once.
		List<String> selectors = Arrays.asList("ownertype", "owner", "keepertype", "keeper", "invstatus",
				"invtype", "material", "auxpty", "warehouse", "location",
				"lot", "lotnumber", "producedate", "expirydate", "project",
				"baseunit", "baseqty", "qty", "unit2nd", "qtyunit2nd", "entrycomment"
		);
		// Each name is replaced in place by itself plus "1", so "owner" becomes "owner1". indexOf
		// finds the right slot because every name is distinct.
		selectors.forEach(field -> {
			selectors.set(selectors.indexOf(field), field + "1");
		});

		return selectors;
	}
}

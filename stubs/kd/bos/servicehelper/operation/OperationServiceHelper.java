// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper (host only).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public class OperationServiceHelper {

	/** Plays the platform's operation; gives "fieldKeys", the prepared field keys, and "messages". */
	public static Map<String, List<String>> executeOperate(String operationKey, AbstractOpBizRuleAction action,
			DynamicObject[] bills) {
		action.initialize((MainEntityType) bills[0].getDataEntityType(),
				new LinkedHashMap<>(Collections.singletonMap("type", operationKey)));
		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		action.onPreparePropertys(prepare);
		AddValidatorsEventArgs validators = new AddValidatorsEventArgs(bills);
		action.onAddValidators(validators);
		ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
		for (int i = 0; i < bills.length; i++) {
			entities[i] = new ExtendedDataEntity(bills[i]);
		}
		List<String> messages = new ArrayList<>();
		for (AbstractValidator validator : validators.getValidators()) {
			messages.addAll(validator.run(entities, operationKey));
		}
		Map<String, List<String>> result = new LinkedHashMap<>();
		result.put("fieldKeys", prepare.getFieldKeys());
		result.put("messages", messages);
		if (messages.isEmpty()) {
			// Only the save key writes the bills here, and only to SaveServiceHelper's memory, not
			// to the database as on the platform.
			if ("save".equals(operationKey)) {
				SaveServiceHelper.save(bills);
			}
			action.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills));
		}
		return result;
	}
}

/*
 * Collects the entities of the current operation into one list of bills and calls
 * SerialNumberHelper.validateCallSNService once for the whole batch, passing the operation key. It
 * then reports each message from the returned map, which is keyed by bill primary key, as an error
 * on the entity with that key.
 */
package kd.bos.ext.scmc.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.scmc.sn.helper.SerialNumberHelper;

/**
 * <p>
 * 序列号校验：调用序列号服务校验单据，错误信息报到对应单据上
 * </p>
 * 
 */
public class SerialNumberSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		List<DynamicObject> bills = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			bills.add(dataEntity.getDataEntity());
		}
		Map<Object, List<String>> errors = SerialNumberHelper.validateCallSNService(bills, this.getOperateKey());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			List<String> messages = errors.get(dataEntity.getBillPkId());
			// A bill with no entry in the map passes without an error.
			if (messages != null) {
				messages.forEach(message -> this.addErrorMessage(dataEntity, message));
			}
		}
	}
}

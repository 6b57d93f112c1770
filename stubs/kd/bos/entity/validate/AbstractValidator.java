// Stand-in for the platform class kd.bos.entity.validate.AbstractValidator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

	private ExtendedDataEntity[] dataEntities;
	private String operateKey;
	private final List<String> messages = new ArrayList<>();

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void addErrorMessage(ExtendedDataEntity entity, String message) {
		// Drops the entity; the platform ties each message to it.
		messages.add(message);
	}

	/** host: runs validate() on the entities for the operation and gives the messages it added. */
	public List<String> run(ExtendedDataEntity[] dataEntities, String operateKey) {
		this.dataEntities = dataEntities;
		this.operateKey = operateKey;
		validate();
		return messages;
	}
}

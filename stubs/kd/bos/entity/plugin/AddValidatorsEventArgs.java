// Stand-in for the platform class kd.bos.entity.plugin.AddValidatorsEventArgs.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

	private final DynamicObject[] dataEntities;
	private final List<AbstractValidator> validators = new ArrayList<>();

	public AddValidatorsEventArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public void addValidator(AbstractValidator validator) {
		validators.add(validator);
	}

	/** host: the validators added. */
	public List<AbstractValidator> getValidators() {
		return validators;
	}
}

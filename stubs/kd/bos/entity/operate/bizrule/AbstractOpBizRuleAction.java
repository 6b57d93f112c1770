// Stand-in for the platform class kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction.
package kd.bos.entity.operate.bizrule;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOpBizRuleAction {

	protected MainEntityType billEntityType;
	protected Map<String, Object> operateMeta;

	/** host: what the operation gives the action before it calls it. */
	public void initialize(MainEntityType billEntityType, Map<String, Object> operateMeta) {
		this.billEntityType = billEntityType;
		this.operateMeta = operateMeta;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}
}

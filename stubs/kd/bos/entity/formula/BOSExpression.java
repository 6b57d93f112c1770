// Stand-in for the platform class kd.bos.entity.formula.BOSExpression.
package kd.bos.entity.formula;

public class BOSExpression {

	final String script;

	public BOSExpression(String script) {
		this.script = script;
	}
}

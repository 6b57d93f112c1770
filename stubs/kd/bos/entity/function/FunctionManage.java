// Stand-in for the platform class kd.bos.entity.function.FunctionManage.
package kd.bos.entity.function;

public class FunctionManage {

	private static final FunctionManage INSTANCE = new FunctionManage();

	public static FunctionManage get() {
		return INSTANCE;
	}
}

// Stand-in for the platform enum kd.bos.kdtx.sdk.constant.Propagation.
package kd.bos.kdtx.sdk.constant;

public enum Propagation {
	REQUIRES_NEW
}

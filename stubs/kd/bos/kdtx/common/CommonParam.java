// Stand-in for the platform class kd.bos.kdtx.common.CommonParam.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}

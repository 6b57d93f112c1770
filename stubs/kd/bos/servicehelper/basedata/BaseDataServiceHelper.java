// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

	/** The records that the org may use: those it created. */
	public static QFilter getBaseDataFilter(String entity, Long orgId) {
		return new QFilter("createorg", "=", orgId);
	}
}

package kd.bos.ext.scmc.sn.constant;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * 单据分录字段
 * </p>
 * 
 */
public class SCMCBillEntryConst {

	/**
	 * Entry fields that the stock accounting of a bill reads; getSubEntryList in SNHandleOpAction
	 * gives the same names with the suffix "1".
	 */
	public static List<String> getSelectorListForAcc(){
		// There are 21 names and the order is fixed: tests expect ownertype at index 0 and
		// entrycomment at index 20.
		return Arrays.asList("ownertype", "owner", "keepertype", "keeper", "invstatus",
				"invtype", "material", "auxpty", "warehouse", "location",
				"lot", "lotnumber", "producedate", "expirydate", "project",
				"baseunit", "baseqty", "qty", "unit2nd", "qtyunit2nd", "entrycomment"
		);
	}
}

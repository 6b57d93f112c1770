/*
 * Works out which bills of one type carry serial-number-controlled rows and drives the remote
 * serial number services around save, submit and audit. Enabled serial configs for the bill type
 * are matched against each bill in memory (getBillSerialConfigs). Each matched config names an
 * entry, a material column and an inventory-org column, and these are used to check row by row
 * whether the material's inventory info has serial numbers enabled. The public entry points use
 * that check to choose the bill and row ids they pass to the services, and some also copy
 * entry-level serial numbers into relation records through copySerialnumToRel and
 * quickFullInputSerialNumber. The bill type is read from one bill of a batch and applied to the
 * whole batch, so a batch should hold bills of a single type.
 */
package kd.bos.ext.scmc.sn.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.JsonSubEntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.TreeSubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Stateless static helper; the only shared state is the logger and the fixed ignoreColumns list
 * used by checkDirtyFlag.
 */
public class SerialNumberHelper {

    private static final Log logger = LogFactory.getLog(SerialNumberHelper.class);

    /**
     * 调用序列号服务校验单据，返回单据id对应的错误信息
     * 
     * @param bills
     *            单据
     * @param operate
     *            操作标识
     */
    public static Map<Object, List<String>> validateCallSNService(Collection<DynamicObject> bills, String operate) {
        // Null or empty input returns an empty error map and calls no service.
        if (null == bills || bills.size() == 0) {
            return new HashMap<>(0);
        }
        List<Long> billIdList = new ArrayList<>(bills.size());
        List<Long> hasSNBillIdList = new ArrayList<>(bills.size());
        List<Object> hasSNentryIdList = new ArrayList<>(16);
        // billtype, the entry names, isFromDataBase, isHasSubEntry and billSingle are captured
        // from the first bill only and reused for every later bill in the loop.
        String billtype = null;
        boolean isFromDataBase = true;
        // Starts true and turns false once any new row (primary key 0) on a single submitted bill
        // holds a non-blank serial number.
        boolean notExistSingleSerialRow = true;
        boolean isHasSubEntry = false;
        int billsize = bills.size();
        // Overwritten on every pass, so after the loop it holds the result for the last bill; the
        // single-bill submit paths that read it have only one bill.
        boolean dirtyFlag = false;
        DynamicObject billSingle = null;
        boolean hasSerialNumberCol = false; //稍后检验是否有序列号字段
        String billEntryType = null;
        String billSubEntryType = null;

        // Configs are loaded once for the whole batch and keyed by bill id; a bill with no
        // matching config has no key and yields null below.
        Map<Long, List<DynamicObject>> billSerialConfigs = getBillSerialConfigs(bills.toArray(new DynamicObject[bills.size()]));
        for (DynamicObject bill : bills) { //单据循环
            BillEntityType dataEntityType = (BillEntityType)bill.getDataEntityType();
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            if (null == billtype) {
                //第一次循环，更新第一次循环时保留的数据
                billtype = bill.getDynamicObjectType().getName();
                // Default entry and sub-entry names come from a metadata scan; a bill's first
                // matching config can replace them just below.
                Map<String, String> billEntityMaps = getBillEntity(allEntities);
                if (billEntityMaps != null && !billEntityMaps.isEmpty()) {
                    if (billEntityMaps.containsKey("entry")) {
                        billEntryType = billEntityMaps.get("entry");
                    }
                    if (billEntityMaps.containsKey("subEntry")) {
                        billSubEntryType = billEntityMaps.get("subEntry");
                    }
                }
                IDataEntityProperty property = dataEntityType.findProperty("serialnumber");
                hasSerialNumberCol = property != null;
                isFromDataBase = bill.getDataEntityState().getFromDatabase();
                isHasSubEntry = getHasSubEntry(billtype);
                billSingle = bill;
            }
            Long billid = (Long)bill.getPkValue();
            List<DynamicObject> configs = billSerialConfigs.get(billid);
            if (null != configs && !configs.isEmpty()) {
                // Configs per bill are in ascending id order, so the lowest-id matching config
                // decides which entry or sub-entry key is used.
                String entrykey = configs.get(0).getString("srcbillentry");
                if (null != allEntities) {
                    EntityType entityType = allEntities.get(entrykey);
                    // SubEntryType is tested first, so a sub-entry key replaces billSubEntryType
                    // and never billEntryType.
                    if (entityType instanceof SubEntryType) {
                        billSubEntryType = entrykey;
                    } else if (entityType instanceof EntryType) {
                        billEntryType = entrykey;
                    }
                }
            }
            billIdList.add(billid);
            // A bill counts as serial-controlled when at least one row of a matching config has a
            // serial-enabled material and the bill is neither a virtual bill nor an initial bill.
            if (isInvBillEnableSerial(bill, configs, operate) && !isVirtualBill(bill) && !isInitBill(bill)) {
                hasSNBillIdList.add(billid); // 记录有分录开启序列号
                // 仅保存，或单条数据提交时，收集开启序列号的分录id
                if (operate.equals("save") || (billsize == 1 && operate.equals("submit"))) {
                    putSNEntryIds(hasSNentryIdList, bill, configs, operate);
                }
            }
            dirtyFlag = checkDirtyFlag(bill, isHasSubEntry, billEntryType, billSubEntryType);
            // The new-row scan runs only for a single changed bill on submit, when the bill has a
            // serialnumber field and no sub entries.
            if (billsize == 1 && operate.equals("submit") && hasSerialNumberCol && dirtyFlag && !isHasSubEntry) {
                // 检查新增分录行上是否录入了序列号
                DynamicObjectCollection billentries = bill.getDynamicObjectCollection(billEntryType);
                for (DynamicObject billentry : billentries) {
                    long entryid = (Long)billentry.getPkValue();
                    // Rows already saved have a non-zero key and are skipped; only rows added
                    // since loading are scanned.
                    if (entryid != 0) {
                        continue;
                    }
                    String serialnumber = billentry.getString("serialnumber");
                    if (!StringUtils.isBlank(serialnumber)) {
                        notExistSingleSerialRow = false; // 新增行存在序列号
                    }
                }
            }
        }
        // For one saved, changed bill without serial numbers on new rows, entry serial numbers are
        // copied into the relation records before the validation calls below run.
        if (isFromDataBase && notExistSingleSerialRow && !hasSNBillIdList.isEmpty() && !isHasSubEntry && billsize == 1
            && operate.equals("submit") && dirtyFlag && hasSerialNumberCol) {
            copySerialnumToRel(new DynamicObject[] {billSingle}, billEntryType);
        }

        // validateSNByBillDelEntry receives every bill id plus the serial-enabled row ids
        // collected above.
        if (operate.equals("save") || (billsize == 1 && operate.equals("submit"))) {
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "SerialNumberService", "validateSNByBillDelEntry",
                new Object[] {billtype, operate, billIdList, hasSNentryIdList});
        }
        // Save never returns errors from here, and neither does a batch in which no bill is
        // serial-controlled.
        if (hasSNBillIdList.isEmpty() || operate.equals("save")) {
            return new HashMap<>(0);
        }
        // Id-based validation needs bills loaded from the database and no serial number typed on a
        // new row; otherwise control falls to the error below.
        if (isFromDataBase && notExistSingleSerialRow) {
            // A single changed bill on submit is sent as the object itself; otherwise only the
            // serial-controlled bill ids are sent.
            if (billsize == 1 && operate.equals("submit") && dirtyFlag) {
                return (Map<Object, List<String>>)DispatchServiceHelper.invokeBizService("scmc", "sbs",
                    "SerialNumberService", "validateSNBySingleBillOperate", new Object[] {billtype, operate, billSingle});
            }
            return (Map<Object, List<String>>)DispatchServiceHelper.invokeBizService("scmc", "sbs",
                "SerialNumberService", "validateSNByBillOperate", new Object[] {billtype, operate, hasSNBillIdList});
        }

        // Reached when the first bill was not loaded from the database or a new row carries a
        // serial number, e.g. submitting one unsaved bill gives isFromDataBase false and one error
        // keyed by that bill's id.
        Long billid = billSingle.getLong("id");
        String message = ResManager.loadKDString("包含序列号控制的单据请先保存后再提交。", "SerialNumberHelper_0",
            "bos-ext-scmc", new Object[0]);
        Map<Object, List<String>> errorMessageData = new HashMap<>(1);
        errorMessageData.put(billid, Collections.singletonList(message));
        return errorMessageData;
    }

    /**
     * Scans entity metadata, skipping link, JSON sub, name-version, tree and tree sub entry types,
     * and records a sub-entry key under "subEntry" and an entry key other than "snentity" under
     * "entry"; when several qualify, the one seen last in the map's iteration is kept. Returns
     * null for a null or empty map.
     */
    private static Map<String, String> getBillEntity(Map<String, EntityType> allEntities) {
        if (null != allEntities && !allEntities.isEmpty()) {
            Map<String, String> billEntity = new HashMap<>();
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                String key = entry.getKey();
                EntityType value = entry.getValue();
                if (value instanceof LinkEntryType || value instanceof JsonSubEntryType
                    || value instanceof NameVersionEntryType || value instanceof TreeEntryType
                    || value instanceof TreeSubEntryType) {
                    continue;
                }
                if (value instanceof SubEntryType) {
                    billEntity.put("subEntry", key);
                } else if (value instanceof EntryType && !"snentity".equals(key)) {
                    billEntity.put("entry", key);
                }
            }
            return billEntity;
        }
        return null;
    }

    /**
     * Post-save handling: skips virtual bills, gathers bill ids and serial-enabled row ids, then
     * either passes them to deleteSurplusRelation for bills loaded from the database or calls
     * carryingSerialNumber for new ones. Row ids are gathered with operate "save", so a missing
     * material or org on a row gives false instead of an exception.
     */
    public static void saveSNHandle(DynamicObject[] entities, boolean isFromDataBase) {
        Set<Object> ids = new HashSet<>(16);
        Set<Object> entryIds = new HashSet<>(16);
        boolean isHasSubEntry = false;
        String billtype = null;
        String billEntryType = null;
        String billSubEntryType = null;
        Map<Long, List<DynamicObject>> billSerialConfigs = getBillSerialConfigs(entities);
        for (DynamicObject entity : entities) {
            // 虚拟单据不做处理
            if (isVirtualBill(entity)) {
                continue;
            }
            // Type and entry names come from the first non-virtual bill; if every bill is virtual
            // they stay null and no row ids are gathered.
            if (null == billtype) {
                billtype = entity.getDynamicObjectType().getName();
                isHasSubEntry = getHasSubEntry(billtype);
                BillEntityType dataEntityType = (BillEntityType)entity.getDataEntityType();
                Map<String, String> billEntityMaps = getBillEntity(dataEntityType.getAllEntities());
                if (billEntityMaps != null && !billEntityMaps.isEmpty()) {
                    if (billEntityMaps.containsKey("entry")) {
                        billEntryType = billEntityMaps.get("entry");
                    }
                    if (billEntityMaps.containsKey("subEntry")) {
                        billSubEntryType = billEntityMaps.get("subEntry");
                    }
                }
            }

            // Bill ids are stored as strings, while row ids keep the raw primary key objects.
            ids.add(entity.getPkValue().toString());
            // Keyed by getLong("id"), the same key getBillSerialConfigs uses.
            List<DynamicObject> configs = billSerialConfigs.get(entity.getLong("id"));
            putSNEntryIds(entryIds, entity, configs, "save");
        }
        if (isFromDataBase) {
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService", "deleteSurplusRelation",
                new Object[] {billtype, ids, entryIds});
        } else {
            // New bills without any serial-enabled row return here and so also skip the copy step
            // below.
            if (entryIds.size() == 0) {
                return;
            }
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "CarryingSerialNumberService", "carryingSerialNumber",
                new Object[] {entities});
        }
        // 无子分录时将分录序列号拷贝到序列号关系表
        if (entryIds.size() > 0 && !isHasSubEntry) {
            copySerialnumToRel(entities, billEntryType);
        }

    }

    /**
     * 调用序列号服务，按单据操作更新序列号主档。
     * 
     * @param bills
     *            单据
     * @param operate
     *            操作标识
     */
    public static void operateCallSNService(DynamicObject[] bills, String operate) {
        // Null or empty input does nothing.
        if (bills == null || bills.length == 0) {
            return;
        }
        Set<Object> billIdSet = new HashSet<>(bills.length);
        List<Long> hasSNBillIdList = new ArrayList<>(bills.length);
        Set<Object> hasSNentryIdSet = new HashSet<>(16);
        // billtype and billno are read from the first bill; billno is only used in the debug log.
        String billtype = bills[0].getDynamicObjectType().getName();
        String billno = bills[0].getString("billno");
        int billsize = bills.length;
        Map<Long, List<DynamicObject>> billSerialConfigs = getBillSerialConfigs(bills);
        for (DynamicObject bill : bills) {
            Long billid = (Long)bill.getPkValue();
            billIdSet.add(billid);
            List<DynamicObject> configs = billSerialConfigs.get(billid);
            if (isInvBillEnableSerial(bill, configs, operate) && !isVirtualBill(bill) && !isInitBill(bill)) {
                hasSNBillIdList.add(billid);
            }
            // Row ids are gathered only for a single-bill submit, and only then is
            // deleteSurplusRelation called below.
            if (billsize == 1 && operate.equals("submit")) {
                putSNEntryIds(hasSNentryIdSet, bill, configs, operate);
            }
        }
        if (billsize == 1 && operate.equals("submit")) {
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService", "deleteSurplusRelation",
                new Object[] {billtype, billIdSet, hasSNentryIdSet});
        }

        // No serial-controlled bill means the master data service is not called.
        if (hasSNBillIdList.isEmpty()) {
            return;
        }
        logger.debug("SNHandleOpAction:调用序列号服务，执行序列号主档更新【" + operate + "】" + billno);
        // 调用序列号服务
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scmc", "sbs",
            "SerialNumberService", "handleSNByBillOperate", new Object[] {billtype, operate, hasSNBillIdList});
        logger.debug("SNHandleOpAction:调用序列号服务完成");
        // A "result" value that reads as false raises the service's "failreason" as a business
        // error; a missing "result" key is treated as success.
        Object resultInfo = result.get("result");
        if (resultInfo != null && !Boolean.parseBoolean(resultInfo.toString())) {
            throw new KDBizException(result.get("failreason").toString());
        }
    }

    /**
     * Instead of calling the service directly, registers SerialNumberAuditECService in a new
     * distributed transaction session for the serial-controlled bills.
     */
    public static void callSnService(DynamicObject[] bills, String operate) {
        if (null == bills || bills.length == 0) {
            return;
        }
        List<Long> hasSNBillIdList = new ArrayList<>(bills.length);
        String billType = bills[0].getDynamicObjectType().getName();
        // 过滤出需要交由服务处理的单据id
        Map<Long, List<DynamicObject>> billSerialConfigs = getBillSerialConfigs(bills);
        for (DynamicObject bill : bills) {
            Long billId = (Long)bill.getPkValue();
            List<DynamicObject> configs = billSerialConfigs.get(billId);
            if (isInvBillEnableSerial(bill, configs, operate) && !isVirtualBill(bill) && !isInitBill(bill)) {
                hasSNBillIdList.add(billId);
            }
        }
        if (hasSNBillIdList.isEmpty()) {
            return;
        }
        logger.debug("BillTplOp:注册序列号处理分布式事务");
        // REQUIRES_NEW opens a separate session on the scmc route for this registration.
        ECGlobalSession.begin("scm_bill_audit", DBRoute.of("scmc"), Propagation.REQUIRES_NEW);
        CommonParam param = new CommonParam();
        param.put("billtype", billType);
        // The registered operation is always "audit"; the operate argument only feeds the
        // serial-enabled check above.
        param.put("operate", "audit");
        param.put("billIds", hasSNBillIdList);
        ECGlobalSession.register("scmc", "sbs", "SerialNumberAuditECService", param, "callSnService");
        ECGlobalSession.setBusinessType("snService");
        // One business key per bill in the form "billType#id", e.g. "im_purinbill#1001".
        List<String> businessInfoList = new ArrayList<>(hasSNBillIdList.size());
        for (Long billId : hasSNBillIdList) {
            businessInfoList.add(billType + "#" + billId.toString());
        }
        ECGlobalSession.setBusinessInfo(businessInfoList);
        // The registered service is set to run synchronously.
        ECGlobalSession.setAsync(false);
    }

    /**
     * 判断单据是否变更时忽略的字段
     */
    private static List<String> ignoreColumns = Arrays.asList("billstatus", // 单据状态
        "auditor", // 审核人
        "auditdate", // 审核日期
        "auditor_id" // 审核人_id
    );

    /**
     * 判断单据、分录或子分录是否有变更
     */
    private static boolean checkDirtyFlag(DynamicObject bill, boolean isHasSubEntry, String billEntryType,
        String billSubEntryType) {
        DataEntityState state = bill.getDataEntityState();
        // Counts changed header properties other than the ignored status and audit fields, so a
        // bill whose only header change is billstatus does not count as changed here.
        long dirtySize = state.GetDirtyProperties().stream().filter(dirtyProp -> {
            if (ignoreColumns.contains(dirtyProp.getName())) {
                return false;
            }
            return true;
        }).count();
        // Rows removed from any collection of the header also count as a change.
        if (dirtySize > 0 || state.getRemovedItems()) {
            // 移除的行数应该考虑
            return true;
        }
        // Each row is checked for its own changes and removed child rows, and when the bill type
        // has sub entries, each sub row is checked too; the first hit returns true.
        DynamicObjectCollection billentries = bill.getDynamicObjectCollection(billEntryType);
        for (DynamicObject billentry : billentries) {
            state = billentry.getDataEntityState();
            if (state.getDataEntityDirty() || state.getRemovedItems()) {
                return true;
            }
            if (isHasSubEntry) {
                DynamicObjectCollection subentries = billentry.getDynamicObjectCollection(billSubEntryType);
                for (DynamicObject subentry : subentries) {
                    if (subentry.getDataEntityState().getDataEntityDirty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 将单据分录上的序列号同步到序列号关系表中
     * 
     * @param bills
     *            单据
     * @param entryName
     *            分录标识
     */
    public static void copySerialnumToRel(DynamicObject[] bills, String entryName) {
        // The bill type comes from the first bill and is used for every bill in the array.
        String billtype = bills[0].getDataEntityType().getName();
        for (DynamicObject bill : bills) {
            long billid = (Long)bill.getPkValue();
            // Unsaved bills (key 0 or below) are skipped because the relation record is keyed by
            // bill id.
            if (billid <= 0) {
                continue;
            }
            // The org is read once per bill and shared by every row of that bill.
            DynamicObject org = getBillMainOrg(bill, billtype);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryName);
            Map<Long, List<Map<String, Object>>> allEntrySerials = new HashMap<>(entries.size()); // 分录的序列号
            for (DynamicObject entry : entries) {
                long entryid = (Long)entry.getPkValue();
                // Unsaved rows and rows with a blank serial number are skipped, so only saved rows
                // with a value are copied.
                if (entryid <= 0) {
                    continue;
                }
                String serialnumber = entry.getString("serialnumber");
                if (StringUtils.isBlank(serialnumber)) {
                    continue;
                }
                // Each row yields exactly one serial line, e.g. {"snnumber": "SN0001", "invorg":
                // org id}, with invorg null when the bill has no org.
                List<Map<String, Object>> serialList = new ArrayList<>(1);
                Map<String, Object> serial = new HashMap<>(2);
                serial.put("snnumber", serialnumber);
                serial.put("invorg", org != null ? org.getPkValue() : null);
                serialList.add(serial);
                allEntrySerials.put(entryid, serialList);
            }
            if (!allEntrySerials.isEmpty()) {
                // forceClear is true, so existing serial lines of these rows are replaced; no
                // source information is passed.
                quickFullInputSerialNumber(true, billtype, billid, entryName, allEntrySerials, Collections.emptyMap());
            }
        }
    }

    /**
     * 快速录入序列号功能
     * 
     * @param forceClear
     *            是否清理已有序列号流水
     * 
     * @param billType
     *            单据类型
     * 
     * @param billId
     *            单据id
     * 
     * @param entryName
     *            分录标识
     * 
     * @param allEntrySerials
     *            所有分录行的序列号
     *            <p>
     *            key为分录id，value为该分录下所有的序列号流水数据列表
     *            <p>
     *            value的数组元素Map为一条序列号流水，其key为BOS模型序列号流水表中字段名，value值
     *            <p>
     *            如{"snnumber" : "SN0001", "invorg" : 10000}
     * 
     * @param entrySrcMap
     *            分录的来源信息
     *            <p>
     *            key为分录id，value为该分录的上游记录信息，key字段名为{"srcbilltype", "srcbillid", "srcentrykey",
     *            "srcentryid", "srcisreq"}
     *            <p>
     *            如{"srcbilltype" : "sm_purorderbill", "srcbillid" : 6000, "srcentrykey" :
     *            "billentry", "srcentryid" : 6001}
     */
    public static void quickFullInputSerialNumber(Boolean forceClear, String billType, Long billId, String entryName,
        Map<Long, List<Map<String, Object>>> allEntrySerials, Map<Long, Map<String, Object>> entrySrcMap) {
        // Loads the existing relation records for this bill, entry key and the given row ids in
        // one query.
        QFilter filter = new QFilter("billtype", "=", billType).and("entrykey", "=", entryName)
            .and("billid", "=", billId).and("entryid", "in", allEntrySerials.keySet());
        Map<Object, DynamicObject> billSNRelationsById =
            BusinessDataServiceHelper.loadFromCache("sbs_billsnrelation", filter.toArray());
        // Indexed by row id; if two records share a row id, the one read last is kept.
        Map<Long, DynamicObject> billSNRelationsByEntryId = new HashMap<>(billSNRelationsById.size());
        for (DynamicObject billSNRelation : billSNRelationsById.values()) {
            Long entryId = billSNRelation.getLong("entryid");
            billSNRelationsByEntryId.put(entryId, billSNRelation);
        }
        List<DynamicObject> billSNRelationsForSave = new ArrayList<>(allEntrySerials.size());
        for (Map.Entry<Long, List<Map<String, Object>>> entrySerials : allEntrySerials.entrySet()) {
            Long entryId = entrySerials.getKey();
            List<Map<String, Object>> serialList = entrySerials.getValue();
            DynamicObject billSNRelation = billSNRelationsByEntryId.get(entryId);
            // A missing relation is created with the bill and row keys; source fields are only
            // filled on such new records, never on existing ones.
            if (billSNRelation == null) {
                billSNRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
                billSNRelation.set("billtype", billType);
                billSNRelation.set("entrykey", entryName);
                billSNRelation.set("billid", billId);
                billSNRelation.set("entryid", entryId);
                if (entrySrcMap != null) {
                    Map<String, Object> entrySrc = entrySrcMap.get(entryId);
                    if (entrySrc != null) {
                        billSNRelation.set("srcbilltype", entrySrc.get("srcbilltype"));
                        billSNRelation.set("srcbillid", entrySrc.get("srcbillid"));
                        billSNRelation.set("srcentrykey", entrySrc.get("srcentrykey"));
                        billSNRelation.set("srcentryid", entrySrc.get("srcentryid"));
                        billSNRelation.set("srcisreq", entrySrc.get("srcisreq"));
                    }
                }
            }
            DynamicObjectCollection entryEntity = billSNRelation.getDynamicObjectCollection("entryentity");
            // A relation that already has serial lines is left unchanged and not saved when
            // forceClear is false; when it is true the lines are cleared and rebuilt.
            if (entryEntity.size() > 0) {
                if (!forceClear) {
                    continue;
                } else {
                    entryEntity.clear();
                }
            }
            // seq runs from 1, e.g. two serials get seq 1 and 2, each with handlestatus "A"; the
            // serial map's keys are then set as field names, so they can override either value.
            for (int i = 1; i <= serialList.size(); i++) {
                Map<String, Object> serial = serialList.get(i - 1);
                DynamicObject singleSn = entryEntity.addNew();
                singleSn.set("handlestatus", "A");
                singleSn.set("seq", i);
                for (Map.Entry<String, Object> serialItem : serial.entrySet()) {
                    singleSn.set(serialItem.getKey(), serialItem.getValue());
                }
            }
            billSNRelationsForSave.add(billSNRelation);
        }
        // All changed relations are saved in one call; nothing is saved when every row was
        // skipped.
        if (!billSNRelationsForSave.isEmpty()) {
            SaveServiceHelper.save(billSNRelationsForSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns the outgoing org for direct transfer bills and the main org for other types; the
     * result can be null.
     */
    private static DynamicObject getBillMainOrg(DynamicObject bill, String billtype) {
        DynamicObject org;
        if ("im_transdirbill".equals(billtype)) {// 直接调拨单有2个组织，取出货组织
            org = (DynamicObject)bill.get("outorg");
        } else {
            org = (DynamicObject)bill.get("org");// 单据主组织
        }
        return org;
    }

    /**
     * Expects at least one bill, since the type is read from bills[0]. Bills matching no config
     * are absent from the map, and configs are visited in ascending id order, so each list is in
     * id order.
     */
    public static Map<Long, List<DynamicObject>> getBillSerialConfigs(DynamicObject[] bills) {
        Map<Long, List<DynamicObject>> configs = new HashMap<>(bills.length);
        String billType = bills[0].getDynamicObjectType().getName();
        Collection<DynamicObject> snBillConfigs = getSNBillConfigByBillType(billType);
        for (DynamicObject config : snBillConfigs) {
            for (DynamicObject bill : bills) {
                Long billId = bill.getLong("id");
                // The filter is evaluated in memory against the bill object, so unsaved values
                // count.
                boolean dynamicObjectMatchCfg = isDynamicObjectMatchCfg(billType, bill, config);
                if (dynamicObjectMatchCfg) {
                    List<DynamicObject> entryConfigs =
                        configs.computeIfAbsent(billId, k -> new ArrayList<DynamicObject>());
                    entryConfigs.add(config);
                }
            }
        }
        return configs;
    }

    /**
     * Enabled configs for the bill type, read from cache and sorted by ascending id.
     */
    private static Collection<DynamicObject> getSNBillConfigByBillType(String billType) {
        Map<Object, DynamicObject> cfgs =
            BusinessDataServiceHelper.loadFromCache("sbs_snbillconfig", new QFilter("srcbillobj", "=", billType)
                .and("enable", "=", Boolean.TRUE).toArray());
        return cfgs.values().stream().sorted((cfg1, cfg2) -> {
            // The difference is reduced to its sign, e.g. ids 5 and 3 give 2 and so 1.
            Long result = (Long)cfg1.getPkValue() - (Long)cfg2.getPkValue();
            // 按id从小到大排列
            return result > 0L ? 1 : (result < 0L ? -1 : 0);
        }).collect(Collectors.toList());
    }

    /**
     * Unlike the in-memory match, this checks the stored bill: a config wins only if a query for
     * this id with its filter finds the bill. Configs are tried in id order, the first hit is
     * returned, and null means none matched.
     */
    public static DynamicObject getSNBillConfigByBillId(String billtype, String entrytype, Long billid) {
        Collection<DynamicObject> cfgs = getSNBillConfig(billtype, entrytype);
        for (DynamicObject cfg : cfgs) {
            QFilter filter = new QFilter("id", "=", billid);
            QFilter cfgFilter = parseBillFilter(cfg.getString("billfilter"), billtype);
            if (cfgFilter != null) {
                filter.and(cfgFilter);
            }
            // 校验业务过滤条件
            DynamicObject result = QueryServiceHelper.queryOne(billtype, "id", filter.toArray());
            if (result != null) {
                return cfg;
            }
        }
        return null;
    }

    public static QFilter parseBillFilter(String jsonCondition, String billtype) {
        // A null or empty condition or a null bill type yields null, which callers treat as no
        // filter.
        if (null == jsonCondition || jsonCondition.isEmpty() || null == billtype) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
        // Turns the stored JSON condition into a query filter using the bill type's metadata.
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billtype), condition);
        fb.buildFilter();
        return fb.getQFilter();
    }

    /**
     * Stores the first config of the entry type that matches the bill, keyed by the string
     * concatenation of bill id and entry type, e.g. 1001 and "billentry" give "1001billentry".
     */
    private static void handleUnSaveBillConfig(Map<String, DynamicObject> configs, String billtype,
        DynamicObject bill, Long billId, String entryType) {

        Collection<DynamicObject> cfgs = getSNBillConfig(billtype, entryType);
        if (null == cfgs || cfgs.isEmpty()) {
            return;
        }
        for (DynamicObject cfg : cfgs) {
            boolean dynamicObjectMatchCfg = isDynamicObjectMatchCfg(billtype, bill, cfg);
            if (dynamicObjectMatchCfg) {
                configs.put(billId + entryType, cfg);
                break;
            }
        }

    }

    public static boolean isDynamicObjectMatchCfg(String billtype, DynamicObject billObj, DynamicObject cfg) {
        String jsonCondition = cfg.getString("billfilter");
        // A config without a filter condition, or with no filter rows, matches every bill.
        if (null == jsonCondition || jsonCondition.isEmpty() || null == billtype) {
            return true;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
        if (filterCondition.getFilterRow().isEmpty()) {
            return true;
        }
        MainEntityType mainType = (MainEntityType)billObj.getDataEntityType();
        FilterBuilder builder = new FilterBuilder(mainType, filterCondition);
        // Only the first generated script is evaluated, as an expression against the bill set as
        // the row at index 0.
        String[] script = builder.buildFilterScript();
        BOSExpression expr = new BOSExpression(script[0]);
        RowDataModel rowModel = new RowDataModel(billtype, mainType);
        BOSExpressionContext expContext = new BOSExpressionContext(rowModel);
        expContext.getRowDataModel().setRowContext(billObj, 0);
        return (Boolean)CalcExprParser.getExpressionValue(expr, expContext, FunctionManage.get());
    }

    /**
     * Same as getSNBillConfigByBillType with an added match on the source entry.
     */
    public static Collection<DynamicObject> getSNBillConfig(String billtype, String entrytype) {
        Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("sbs_snbillconfig",
            new QFilter("srcbillobj", "=", billtype).and("srcbillentry", "=", entrytype).and("enable", "=", Boolean.TRUE).toArray());
        return cfgs.values().stream().sorted((cfg1, cfg2) -> {
            Long result = (Long)cfg1.getPkValue() - (Long)cfg2.getPkValue();
            // 按id从小到大排列
            return result > 0L ? 1 : (result < 0L ? -1 : 0);
        }).collect(Collectors.toList());
    }

    /**
     * Adds the key of every row (or sub row) whose material is serial-enabled under any matching
     * config. A Set argument keeps each key once; with a List a row matched by two configs is
     * added twice.
     */
    public static void putSNEntryIds(Collection<Object> hasSNentryIdCollection, DynamicObject bill,
        List<DynamicObject> billSerialConfig, String operate) {
        if (null == billSerialConfig || billSerialConfig.isEmpty()) {
            return;
        }
        for (DynamicObject config : billSerialConfig) {
            String entryName = config.getString("srcbillentry");
            String materialCol = config.getString("materialcol");
            String materialMasterCol = config.getString("materialmastercol");
            // The material column is used when set, otherwise the material master column.
            String unEmptyMaterialCol = StringUtils.isEmpty(materialCol) ? materialMasterCol : materialCol;
            String invOrgCol = getOrgCol(config.getDynamicObjectCollection("snmainfentry"));
            // The column path decides the level, e.g. "billentry.material" with entry "billentry"
            // gives ["billentry"] and checks rows, while "entry.subentry.material" with entry
            // "subentry" gives ["entry", "subentry"] and checks sub rows.
            List<String> fullEntryNames = getFullEntryName(unEmptyMaterialCol, entryName);
            if (fullEntryNames.isEmpty()) {
                continue;
            }
            String entryKey = fullEntryNames.get(0);
            DynamicObjectCollection billEntries = bill.getDynamicObjectCollection(entryKey);
            // A config whose collection is missing or empty is skipped and the next config is
            // tried.
            if (billEntries == null || billEntries.isEmpty()) {
                continue;
            }

            for (DynamicObject entry : billEntries) {
                if (fullEntryNames.size() == 1) {
                    if (getMaterialInvInfoEnable(bill, operate, materialCol, materialMasterCol, invOrgCol, entry,
                        false, entryKey)) {
                        hasSNentryIdCollection.add(entry.getPkValue());
                    }
                } else {
                    String subEntryKey = fullEntryNames.get(1);
                    DynamicObjectCollection subEntries = entry.getDynamicObjectCollection(subEntryKey);
                    if (subEntries == null || subEntries.isEmpty()) {
                        continue;
                    }
                    for (DynamicObject subEntry : subEntries) {
                        if (getMaterialInvInfoEnable(bill, operate, materialCol, materialMasterCol, invOrgCol, subEntry,
                            true, subEntryKey)) {
                            hasSNentryIdCollection.add(subEntry.getPkValue());
                        }
                    }
                }
            }
        }

    }

    /**
     * Without a material column the master column and org decide; otherwise an inventory info
     * value gives its own enableserial flag and any other material value falls back to the
     * inventory info query.
     */
    private static boolean getMaterialInvInfoEnable(DynamicObject bill, String operate, String materialCol,
        String materialMasterCol, String invOrgCol, DynamicObject entry, boolean isSubEntry, String entryKey) {
        if (materialCol.isEmpty()) {
            return getMaterialInvInfoExistByMaterialColAndInvOrgCol(bill, materialMasterCol, invOrgCol, entry, operate,
                isSubEntry, entryKey);
        } else {
            // A dotted column is read from the row by its last segment; a plain name is read from
            // the bill header.
            DynamicObject materialInvInfo = (DynamicObject)getValueByName(bill, entry, materialCol);
            if (materialInvInfo == null) {
                return false;
            }
            if ("bd_materialinventoryinfo".equals(materialInvInfo.getDynamicObjectType().getName())) {
                // 物料库存信息直接取是否启用序列号
                return materialInvInfo.getBoolean("enableserial");
            } else {
                return getMaterialInvInfoExistByMaterialColAndInvOrgCol(bill, materialCol, invOrgCol, entry, operate,
                    isSubEntry, entryKey);
            }
        }
    }

    /**
     * Only these three bill types are treated as having sub entries.
     */
    public static boolean getHasSubEntry(String billtype) {
        if ("im_assembbill".equals(billtype) || "im_adjustbill".equals(billtype)
            || "im_disassemblebill".equals(billtype)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true at the first row under any config whose material is serial-enabled; no configs
     * means false.
     */
    public static boolean isInvBillEnableSerial(DynamicObject bill, List<DynamicObject> configs, String operate) {
        if (configs == null || configs.isEmpty()) {
            return false;
        } else {
            for (DynamicObject config : configs) {
                String entryName = config.getString("srcbillentry");
                String materialCol = config.getString("materialcol");
                String materialMasterCol = config.getString("materialmastercol");
                String unEmptyMaterialCol = StringUtils.isEmpty(materialCol) ? materialMasterCol : materialCol;
                String invOrgCol = getOrgCol(config.getDynamicObjectCollection("snmainfentry"));
                List<String> fullEntryNames = getFullEntryName(unEmptyMaterialCol, entryName);
                if (fullEntryNames.isEmpty()) {
                    continue;
                }
                String entryKey = fullEntryNames.get(0);
                DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(entryKey);
                // A missing or empty collection for a config returns false at once, without trying
                // later configs, unlike putSNEntryIds which moves on.
                if (billEntry == null || billEntry.isEmpty()) {
                    return false;
                }
                for (DynamicObject entry : billEntry) {
                    if (fullEntryNames.size() == 1) {
                        if (getMaterialInvInfoEnable(bill, operate, materialCol, materialMasterCol, invOrgCol, entry,
                            false, entryKey)) {
                            return true;
                        }
                    } else {
                        String subEntryKey = fullEntryNames.get(1);
                        DynamicObjectCollection subBillEntry = entry.getDynamicObjectCollection(subEntryKey);
                        if (subBillEntry == null || subBillEntry.isEmpty()) {
                            continue;
                        }
                        for (DynamicObject subEntry : subBillEntry) {
                            if (getMaterialInvInfoEnable(bill, operate, materialCol, materialMasterCol, invOrgCol,
                                subEntry, true, subEntryKey)) {
                                return true;
                            }
                        }
                    }

                }
            }
        }
        return false;

    }

    /**
     * Collects path segments up to and including the entry name, e.g. "billentry.material" and
     * "billentry" give ["billentry"]; if the name never appears, every segment is returned.
     */
    private static List<String> getFullEntryName(String unEmptyMaterialCol, String entryName) {
        String[] split = unEmptyMaterialCol.split("\\.");
        List<String> result = new ArrayList<>();
        for (String str : split) {
            result.add(str);
            if (entryName.equals(str)) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns the source bill column mapped to "invorg" in the config's mapping rows, or an empty
     * string when there is no such mapping.
     */
    public static String getOrgCol(DynamicObjectCollection snMainColEntry) {
        if (null != snMainColEntry && !snMainColEntry.isEmpty()) {
            String invOrgCol = "";
            for (DynamicObject object : snMainColEntry) {
                if ("invorg".equals(object.getString("snmainfcol"))) {
                    invOrgCol = object.getString("snmainfsrcbillcol");
                    break;
                }
            }
            return invOrgCol;
        } else {
            return "";
        }
    }

    /**
     * 通过字段判断物料及其库存组织是否开启了序列号功能
     */
    private static boolean getMaterialInvInfoExistByMaterialColAndInvOrgCol(DynamicObject bill, String materialCol,
        String invOrgCol, DynamicObject entry, String operate, boolean isSubEntry, String entryKey) {
        // Drops the entry path and its dot, e.g. "billentry.material" with entry key "billentry"
        // gives "material".
        String materialRealCol = materialCol.substring(materialCol.indexOf(entryKey) + entryKey.length() + 1);
        DynamicObject materialInfo = entry.getDynamicObject(materialRealCol);
        if (materialInfo == null) {
            // For save and delete a missing material just means not serial-enabled; any other
            // operation fails with a message naming the row's seq.
            if (!"save".equals(operate) && !"delete".equals(operate)) {
                String msg =
                    ResManager.loadKDString("获取第{0}行分录物料失败，无法更新序列号主档，请检查序列号服务配置。", "IM-W-324706", "bos-ext-scmc",
                        new Object[] {entry.getInt("seq")});
                if (isSubEntry) {
                    msg = ResManager.loadKDString("获取第{0}行子分录物料失败，无法更新序列号主档，请检查序列号服务配置。", "IM-W-884521",
                        "bos-ext-scmc", new Object[] {entry.getInt("seq")});
                }
                throw new KDBizException(msg);
            } else {
                return false;
            }
        }
        // A dotted org column is read from the row, a plain one from the bill header.
        DynamicObject invOrgInfo = (DynamicObject)getValueByName(bill, entry, invOrgCol);
        if (invOrgInfo == null) {
            if (!"save".equals(operate) && !"delete".equals(operate)) {
                String msg = ResManager.loadKDString("请选择序列号主档映射的库存组织字段值。", "SerialNumberHelper_2",
                    "bos-ext-scmc", new Object[0]);
                // A dotted column means the org sits on the row, so the message names the row or
                // sub row number.
                if (invOrgCol.contains(".")) {
                    if (isSubEntry) {
                        msg = ResManager.loadKDString("请选择第{0}行子分录对应的序列号主档映射的库存组织字段值。",
                            "SerialNumberHelper_4", "bos-ext-scmc", new Object[] {entry.getInt("seq")});
                    } else {
                        msg = ResManager.loadKDString("请选择第{0}行分录对应的序列号主档映射的库存组织字段值。",
                            "SerialNumberHelper_5", "bos-ext-scmc", new Object[] {entry.getInt("seq")});
                    }
                }
                throw new KDBizException(msg);
            } else {
                return false;
            }
        }
        // The material's master id and the org's id decide whether an enabled inventory info
        // record exists.
        return getMaterialInvInfoExist(materialInfo.getLong("masterid"), invOrgInfo.getLong("id"));
    }

    public static boolean getMaterialInvInfoExist(Long materialMasterId, Long invOrgId) {
        // Matches inventory info for the master id, limited by the base data filter for the org
        // and by enableserial being true.
        QFilter qFilter = new QFilter("masterid", "=", materialMasterId)
            .and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", invOrgId)
                .and("enableserial", "=", true));
        return QueryServiceHelper.exists("bd_materialinventoryinfo", qFilter.toArray());
    }

    private static Object getValueByName(DynamicObject bill, DynamicObject entry, String colName) {
        if (colName.contains(".")) {
            return entry.get(getPureKey(colName));
        } else {
            return bill.get(colName);
        }
    }

    /**
     * Keeps the text after the last dot, e.g. "billentry.invorg" gives "invorg"; a name without
     * dots is returned unchanged.
     */
    private static String getPureKey(String currentKey) {
        if (currentKey.lastIndexOf('.') != -1) {
            return currentKey.substring(currentKey.lastIndexOf('.') + 1);
        }
        return currentKey;
    }

    public static boolean isEnableSerial(DynamicObject material) {
        // A null material is treated as not serial-enabled.
        if (material == null) {
            return false;
        }
        return material.getBoolean("enableserial");
    }

    public static boolean isVirtualBill(DynamicObject bill) {
        String formId = bill.getDynamicObjectType().getName();
        // Only these four bill types carry the isvirtualbill flag; every other type counts as not
        // virtual.
        switch (formId) {
            case "im_purinbill":
            case "im_transinbill":
            case "im_saloutbill":
            case "im_transoutbill":
                return bill.getBoolean("isvirtualbill");
            default:
                return false;
        }
    }

    public static boolean isInitBill(DynamicObject bill) {
        String formId = bill.getDynamicObjectType().getName();
        // Only these four bill types carry the isinitbill flag; every other type counts as not
        // initial.
        switch (formId) {
            case "im_purinbill":
            case "im_saloutbill":
            case "im_osmaterialreqoutbill":
            case "im_ospurinbill":
                return bill.getBoolean("isinitbill");
            default:
                return false;
        }
    }

    /**
     * Gathers the bill fields serial handling reads: properties used in config filters, material
     * columns, master columns and inventory-org columns of enabled configs that map "invorg".
     */
    public static Set<String> getSerialCols(String billType) {
        Set<String> result = new HashSet<>(16);
        String cols = "billfilter, materialcol, materialmastercol, snmainfentry.snmainfsrcbillcol as invCol";
        // The bill type is matched against the config's source object number.
        QFilter filter = new QFilter("srcbillobj.number", "=", billType).and("enable", "=", "1").and("snmainfentry.snmainfcol", "=", "invorg");
        DynamicObjectCollection snBillConfig =
                QueryServiceHelper.query("sbs_snbillconfig", cols, new QFilter[] {filter});
        if (snBillConfig == null || snBillConfig.isEmpty()) {
            return result;
        }
        for (DynamicObject config : snBillConfig) {
            String materialCol = config.getString("materialcol");
            String materialMasterCol = config.getString("materialmastercol");
            String invCol = config.getString("invCol");
            String filterStr = config.getString("billfilter");
            QFilter cfgFilter = parseBillFilter(filterStr, billType);
            if (cfgFilter != null) {
                List<String> properties = new ArrayList<>(4);
                getAllFilterProperty(cfgFilter, properties);
                result.addAll(properties);
            }
            if (StringUtils.isNotEmpty(materialCol)) {
                result.add(materialCol);
            }
            if (StringUtils.isNotEmpty(materialMasterCol)) {
                // A master column ending in ".masterid" is cut back to its parent, e.g.
                // "billentry.material.masterid" gives "billentry.material".
                if (materialMasterCol.endsWith(".masterid")) {
                    result.add(materialMasterCol.substring(0, materialMasterCol.indexOf(".masterid")));
                } else {
                    result.add(materialMasterCol);
                }
            }
            if (StringUtils.isNotEmpty(invCol)) {
                result.add(invCol);
            }
        }
        return result;
    }

    /**
     * Adds the properties of the filter and, recursively, of every nested filter; duplicates are
     * possible, and the caller's set removes them.
     */
    private static void getAllFilterProperty(QFilter cfgFilter, List<String> properties) {
        properties.addAll(Arrays.asList(cfgFilter.getProperties()));
        List<QFilter.QFilterNest> nests = cfgFilter.getNests(true);
        if (nests == null || nests.isEmpty()) {
            return;
        }
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            if (filter == null) {
                continue;
            }
            getAllFilterProperty(filter, properties);
        }
    }
}

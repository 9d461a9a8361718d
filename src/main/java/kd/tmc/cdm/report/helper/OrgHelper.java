/*
 * Groups the organization lookups used by the report plugins. It turns rows into id lists, finds
 * an org's base currency through the org's cash-management init record, and loads the bank orgs a
 * user may use. getAuthorizedBankOrg first gets the ids through getAuthorizedBankOrgId, which
 * fixes the app id, and then loads only the id and name of those orgs.
 */
package kd.tmc.cdm.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 组织相关查询
 */
public class OrgHelper {
    private static final String APP_ID = "cdm";

    /**
     * 取每行的id
     */
    public static List<Long> getIdList(DynamicObjectCollection coll) {
        // Keeps the rows' order, and duplicate ids are kept.
        List<Long> idList = new ArrayList<>(coll.size());
        for (DynamicObject row : coll) {
            idList.add(row.getLong("id"));
        }
        return idList;
    }

    /**
     * 组织的本位币，取其现金管理初始化的币种，没有初始化时返回null
     */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject initInfo = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
        // An org with no init record gives null, so callers must handle a missing currency.
        return initInfo == null ? null : initInfo.getDynamicObject("currency");
    }

    /**
     * 用户有权限的银行组织
     */
    public static DynamicObjectCollection getAuthorizedBankOrg(long userId, String formId, String permItem) {
        List<Long> orgIds = getAuthorizedBankOrgId(userId, formId, permItem);
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        // The loaded rows are copied into a new collection so that the method can return a
        // DynamicObjectCollection.
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,name",
                new QFilter[]{new QFilter("id", "in", orgIds)})) {
            orgs.add(org);
        }
        return orgs;
    }

    /**
     * 用户有权限的银行组织id
     */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String entity, String permItem) {
        // Every lookup is scoped to the app id held in APP_ID.
        return TmcOrgDataHelper.getAuthorizedBankOrgId(userId, APP_ID, entity, permItem);
    }
}

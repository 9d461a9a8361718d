// Stand-in for the treasury base module's API, not its code: authorization stand-in. A signed-in user that is a bos_user row is authorized for every enabled
// bank org (fisbankroll); any other user for none.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import host.Orm;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TmcOrgDataHelper {
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityName, String permItem) {
        List<Long> ids = new ArrayList<>();
        if (Store.find("bos_user", userId) != null) {
            for (DynamicObject org : Orm.query("bos_org", "id", new QFilter[]{
                    new QFilter("enable", "=", true).and("fisbankroll", "=", true)})) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    /** The authorized bank orgs that the org view links to (bos_org_structure {view, org}). */
    public static List<Long> getAuthorizedAndSubordinateOrgByView(Long viewId, Long userId, String appId, String entityName,
                                                                  String permItem, boolean includeSelf, boolean onlyBank) {
        List<Long> ids = getAuthorizedBankOrgId(userId, appId, entityName, permItem);
        List<Long> inView = new ArrayList<>();
        Orm.query("bos_org_structure", "org", new QFilter[]{new QFilter("view", "=", viewId)})
                .forEach(row -> inView.add(row.getLong("org")));
        ids.retainAll(inView);
        return ids;
    }
}

// Stand-in for the treasury base module's API, not its code: an org's cash management init record (cas_cashmgtinit).
package kd.tmc.fbp.common.helper;

import host.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SystemStatusCtrolHelper {
    public static DynamicObject getSystemStatusCtrol(long orgId) {
        DynamicObject[] rows = Orm.load("cas_cashmgtinit", new QFilter[]{new QFilter("org", "=", orgId)}, null);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject getStandardExRateTable(long orgId) {
        DynamicObject init = getSystemStatusCtrol(orgId);
        return init == null ? null : init.getDynamicObject("exratetable");
    }
}

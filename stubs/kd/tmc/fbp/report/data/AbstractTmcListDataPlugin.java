// Stand-in for the treasury base module's API, not its code: a report data plug-in base.
package kd.tmc.fbp.report.data;

import kd.bos.entity.report.AbstractReportListDataPlugin;

public abstract class AbstractTmcListDataPlugin extends AbstractReportListDataPlugin {
}

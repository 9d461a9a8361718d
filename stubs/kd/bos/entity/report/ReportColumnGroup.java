// Stand-in for the host platform's API, not its code: a group of report columns under one key.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public ReportColumnGroup(String fieldKey) {
        super(fieldKey);
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}

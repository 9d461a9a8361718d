// Stand-in for the host platform's API, not its code: a column of a report list.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
    private final String fieldKey;

    protected AbstractReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}

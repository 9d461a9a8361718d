// Stand-in for the host platform's API, not its code: a column of a report list.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String caption;
    private boolean hide;

    public ReportColumn(String fieldKey, String caption) {
        super(fieldKey);
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}

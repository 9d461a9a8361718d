// Stand-in for the host platform's API, not its code: a report's list of rows, whose link cells fire click events.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> listeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<AbstractReportColumn> columns = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return listeners;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public IReportListModel getReportModel() {
        return rows::get;
    }
}

// Stand-in for the host platform's API, not its code: a report's filter panel.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    private final Runnable search;

    public ReportFilter(Runnable search) {
        this.search = search;
    }

    public void search() {
        search.run();
    }
}

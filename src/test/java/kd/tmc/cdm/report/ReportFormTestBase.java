package kd.tmc.cdm.report;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;

import host.Form;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

/** Runs the forms as the example does, on example/data.json, signed in as user 1 at org 100. */
public abstract class ReportFormTestBase {

    /**
     * Runs before every test, so each starts from the example data as user 1 at org 100 with no
     * output left over.
     */
    @Before
    public void loadExampleData() throws Exception {
        Store.load("example/data.json");
        RequestContext.signIn(1, 100);
        Form.OUT.clear();
    }

    protected static Form open(String formId) {
        return Form.open(formId, new ReportShowParameter());
    }

    /** The report list's rows, each as the given columns joined with "|". */
    protected static List<String> rows(Form form, String... keys) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : form.<ReportList>getControl("reportlistap").getRows()) {
            // Keys set the column order and each value is rendered by Form.text; two keys give
            // "a|b".
            rows.add(Stream.of(keys).map(k -> Form.text(row.get(k))).collect(Collectors.joining("|")));
        }
        return rows;
    }

    /** What the user saw since the last call. */
    protected static String out() {
        String seen = String.join("\n", Form.OUT);
        // Clearing means each call sees only the output written since the previous one.
        Form.OUT.clear();
        return seen;
    }

    /** The ids listed by a picker. */
    protected static List<Object> picked(Form form, String field) {
        // Opening the picker also writes its filter to the output.
        return form.f7(field).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}

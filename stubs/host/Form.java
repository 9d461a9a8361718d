// Stand-in for the host platform, not its code: the form runtime. An open report form is its view and
// its model; it creates the form's plug-ins, fires their events, runs queries, pickers and link clicks,
// and writes what a user would see to OUT. As on a web host, each user request (set, f7, query, click)
// gets a new plug-in, initialized and registered again on the form's current values.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class Form implements IFormView, IDataModel {
    /** What a user would see, line by line. */
    public static final List<String> OUT = new ArrayList<>();
    private static Form current;

    private final String formId;
    private final JSONObject meta;
    private final FormShowParameter parameter;
    private final Map<String, String> kinds = new LinkedHashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final ReportList reportList = new ReportList();
    private AbstractReportFormPlugin plugin;

    private Form(String formId, JSONObject meta, FormShowParameter parameter) {
        this.formId = formId;
        this.meta = meta;
        this.parameter = parameter;
        parameter.setFormId(formId);
        if (parameter.getAppId() == null) {
            parameter.setAppId("cdm");
        }
        meta.getJSONObject("fields").forEach((key, kind) -> {
            kinds.put(key, (String) kind);
            controls.put(key, kind.toString().contains("basedata:") ? new BasedataEdit() : new Control());
            values.put(key, convert((String) kind, null));
        });
        JSONObject defaults = meta.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((key, value) -> values.put(key, convert(kinds.get(key), Store.value(value))));
        }
        controls.put("reportlistap", reportList);
        controls.put("reportfilterap", new ReportFilter(this::search));
        controls.put("toolbarap", new Control());
    }

    public static Form current() {
        return current;
    }

    private static JSONObject metadata(String formId) {
        try (InputStream in = Form.class.getResourceAsStream("/form/" + formId + ".json")) {
            return in == null ? null : JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next(), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a report form of this project: creates its plug-in and fires its opening events. */
    public static Form open(String formId, FormShowParameter parameter) {
        Form form = new Form(formId, metadata(formId), parameter);
        current = form;
        OUT.add("opened " + formId + " " + form.meta.getString("name") + (parameter.getCustomParams().isEmpty() ? "" : " " + text(parameter.getCustomParams())));
        form.request();
        EventObject e = new EventObject(form);
        form.plugin.afterCreateNewData(e);
        form.plugin.beforeBindData(e);
        form.plugin.afterBindData(e);
        form.plugin.initDefaultQueryParam(new ReportQueryParam());
        return form;
    }

    /** A new plug-in for a request: listeners of the last one are dropped, then initialize and registerListener. */
    private void request() {
        controls.values().stream().filter(c -> c instanceof BasedataEdit).forEach(c -> ((BasedataEdit) c).getBeforeF7SelectListeners().clear());
        reportList.getHyperClickListeners().clear();
        String pluginClass = meta.getString("plugin");
        plugin = pluginClass == null ? new AbstractReportFormPlugin() : (AbstractReportFormPlugin) create(pluginClass);
        plugin.setView(this);
        plugin.initialize();
        plugin.registerListener(new EventObject(this));
    }

    /** The user's entry of a field. */
    public void set(String key, Object value) {
        request();
        setValue(key, value);
    }

    /** The user's search. */
    public void query() {
        request();
        search();
    }

    private Object convert(String kind, Object value) {
        String entity = kind.contains(":") ? kind.split(":")[1] : null;
        if (kind.startsWith("basedata:")) {
            return row(entity, value);
        }
        if (kind.startsWith("mulbasedata:")) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object v : value == null ? new ArrayList<>() : Expr.values(value)) {
                DynamicObject row = row(entity, v);
                if (row != null) {
                    DynamicObject selected = new DynamicObject(entity);
                    selected.set("fbasedataid", row);
                    rows.add(selected);
                }
            }
            return rows;
        }
        if (kind.equals("checkbox")) {
            return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
        }
        if (kind.equals("date")) {
            return value instanceof String ? Store.value(value) : value;
        }
        return value == null ? null : value.toString();
    }

    private static DynamicObject row(String entity, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            return row.getDynamicObject("fbasedataid") != null ? row.getDynamicObject("fbasedataid") : row;
        }
        return value == null ? null : Store.find(entity, value);
    }

    /** A value as a user reads it. */
    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) v;
            if (row.get("fbasedataid") != null) {
                return text(row.get("fbasedataid"));
            }
            Object name = row.get("name") != null ? row.get("name") : row.get("billno") != null ? row.get("billno") : row.get("number");
            return row.getPkValue() + (name == null ? "" : " " + name);
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).entrySet().stream().map(e -> e.getKey() + "=" + text(e.getValue())).collect(Collectors.joining(", ", "{", "}"));
        }
        if (v instanceof Collection || v instanceof Object[]) {
            return Expr.values(v).stream().map(Form::text).collect(Collectors.joining(", ", "[", "]"));
        }
        if (v instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v == null ? "" : v.toString();
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String kind = kinds.get(key);
        if (kind == null) {
            throw new IllegalArgumentException("no field " + key + " on " + formId);
        }
        Object old = values.get(key);
        Object now = convert(kind, value);
        if (text(old).equals(text(now))) {
            return;
        }
        values.put(key, now);
        OUT.add("  " + key + " = " + text(now));
        plugin.propertyChanged(new PropertyChangedArgs(() -> key, new ChangeData[]{new ChangeData(old, now)}));
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return kinds.containsKey(key) ? () -> key : null;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(formId);
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        OUT.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int milliseconds) {
        // The duration is ignored in this stub, which prints the tip once, unlike the platform's
        // form view, which keeps the tip on screen for the given time.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        OUT.add("error: " + message);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
            OUT.add("  " + key + (show ? " shown" : " hidden"));
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** A report form of this project opens for real; any other form is recorded with the rows it selects. */
    @Override
    public void showForm(FormShowParameter p) {
        // Forms without report metadata are not opened in this stub; it prints a line and the rows
        // their filters load, whereas the platform opens the form for the user.
        if (metadata(p.getFormId()) != null) {
            open(p.getFormId(), p);
            return;
        }
        String entity = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        List<QFilter> filters = new ArrayList<>();
        StringBuilder shown = new StringBuilder("shown " + p.getFormId());
        if (p instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) p).getListFilterParameter().getQFilters());
            shown.append(" of ").append(entity).append(" filters ").append(filters);
        } else if (p instanceof BillShowParameter) {
            shown.append(" pk ").append(((BillShowParameter) p).getPkId()).append(" ").append(((BillShowParameter) p).getStatus());
            filters.add(new QFilter("id", "=", ((BillShowParameter) p).getPkId()));
        }
        OUT.add(shown.append(" ").append(p.getOpenStyle().getShowType()).append(" ").append(text(p.getCustomParams())).toString());
        for (DynamicObject row : Orm.load(entity, filters.toArray(new QFilter[0]), null)) {
            OUT.add("  " + text(row));
        }
    }

    /** The query: filter, required fields, verifyQuery, beforeQuery, columns, the data plug-in's rows. */
    private void search() {
        FilterInfo filter = new FilterInfo();
        kinds.forEach((key, kind) -> {
            Object v = values.get(key);
            if (kind.startsWith("mulbasedata:")) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) v).forEach(selected -> rows.add(selected.getDynamicObject("fbasedataid")));
                v = rows.isEmpty() ? null : rows;
            }
            filter.addFilterItem(key, "".equals(v) ? null : v);
        });
        for (String key : kinds.keySet()) {
            if (controls.get(key).isMustInput() && filter.getValue(key) == null) {
                showTipNotification("请填写必录项：" + key);
                return;
            }
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        if (!plugin.verifyQuery(param)) {
            return;
        }
        plugin.beforeQuery(param);
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONObject captions = meta.getJSONObject("columns");
        captions.forEach((key, caption) -> columns.add(new ReportColumn(key, (String) caption)));
        JSONObject groups = meta.getJSONObject("groups");
        if (groups != null) {
            groups.forEach((key, children) -> {
                ReportColumnGroup group = new ReportColumnGroup(key);
                ((JSONArray) children).forEach(child -> group.getChildren().add(new ReportColumn((String) child, (String) child)));
                columns.add(group);
            });
        }
        plugin.afterCreateColumn(new CreateColumnEvent(param, columns));
        reportList.getColumns().clear();
        reportList.getColumns().addAll(columns);
        String dataPlugin = meta.getString("dataPlugin");
        if (dataPlugin == null) {
            OUT.add("query " + filter.getFilterItems().stream().filter(i -> i.getValue() != null)
                    .map(i -> i.getPropName() + "=" + text(i.getValue())).collect(Collectors.joining(" ")));
        } else {
            reportList.getRows().clear();
            DataSet rows;
            try {
                rows = ((AbstractReportListDataPlugin) create(dataPlugin)).query(param, null);
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
            for (Row r : rows == null ? new ArrayList<Row>() : rows) {
                DynamicObject row = new DynamicObject(formId);
                for (Field field : rows.getRowMeta().getFields()) {
                    row.set(field.getName(), r.get(field.getName()));
                }
                reportList.getRows().add(row);
            }
        }
        printRows();
    }

    /** The visible columns, "key:caption", then the rows. */
    private void printRows() {
        List<ReportColumn> shown = new ArrayList<>();
        for (AbstractReportColumn column : reportList.getColumns()) {
            List<AbstractReportColumn> leaves = column instanceof ReportColumnGroup ? ((ReportColumnGroup) column).getChildren() : Collections.singletonList(column);
            leaves.stream().map(c -> (ReportColumn) c).filter(c -> !c.isHide()).forEach(shown::add);
        }
        OUT.add("columns " + shown.stream().map(c -> c.getFieldKey() + ":" + c.getCaption()).collect(Collectors.joining(" | ")));
        for (int i = 0; i < reportList.getRows().size(); i++) {
            DynamicObject row = reportList.getRows().get(i);
            OUT.add("  " + i + ": " + shown.stream().map(c -> text(row.get(c.getFieldKey()))).collect(Collectors.joining(" | ")));
        }
    }

    /** Puts rows from outside into the report list. */
    public void setRows(JSONArray rows) {
        reportList.getRows().clear();
        rows.forEach(r -> reportList.getRows().add((DynamicObject) Store.value(r)));
        printRows();
    }

    /** Opens a basedata field's picker: the entity's rows that the listeners' filters select. */
    public List<DynamicObject> f7(String key) {
        request();
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(kinds.get(key).split(":")[1]);
        for (BeforeF7SelectListener listener : ((BasedataEdit) controls.get(key)).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(new BeforeF7SelectEvent(controls.get(key), p));
        }
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (p.getListFilterParameter().getFilter() != null) {
            filters.add(p.getListFilterParameter().getFilter());
        }
        List<DynamicObject> rows = Arrays.asList(Orm.load(p.getBillFormId(), filters.toArray(new QFilter[0]), null));
        OUT.add("picker " + p.getBillFormId() + " " + filters);
        rows.forEach(row -> OUT.add("  " + text(row)));
        return rows;
    }

    public void click(String field, int row) {
        request();
        HyperLinkClickEvent event = new HyperLinkClickEvent(reportList, field, row);
        for (HyperLinkClickListener listener : reportList.getHyperClickListeners()) {
            listener.hyperLinkClick(event);
        }
    }

    /** Each field with its value; hidden and required ones marked. */
    public void show() {
        kinds.keySet().forEach(key -> OUT.add("  " + key + " = " + text(values.get(key))
                + (isVisible(key) ? "" : " (hidden)") + (controls.get(key).isMustInput() ? " (required)" : "")));
    }
}

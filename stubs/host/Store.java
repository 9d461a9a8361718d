// Stand-in for the host platform, not its code: the entities in memory, filled from JSON
// {"<entity>": [{row}, ...]}. Dates, references "<entity>:<id>" and entry collections are converted.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {
    private static final Map<String, List<DynamicObject>> ENTITIES = new HashMap<>();

    private Store() {
    }

    public static void load(String path) throws IOException {
        load(JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField));
    }

    public static void load(JSONObject data) {
        ENTITIES.clear();
        for (String entity : data.keySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Object row : data.getJSONArray(entity)) {
                rows.add(toObject(entity, (JSONObject) row));
            }
            ENTITIES.put(entity, rows);
        }
        ENTITIES.values().forEach(rows -> rows.forEach(Store::resolve));
    }

    public static List<DynamicObject> rows(String entity) {
        return ENTITIES.getOrDefault(entity, Collections.emptyList());
    }

    /** The row of an entity with this id, or null. */
    public static DynamicObject find(String entity, Object id) {
        for (DynamicObject row : rows(entity)) {
            if (Integer.valueOf(0).equals(Expr.compare(row.getPkValue(), id))) {
                return row;
            }
        }
        return null;
    }

    /** A JSON value as the store holds it, references resolved. */
    public static Object value(Object json) {
        Object v = convert(null, json);
        return v instanceof DynamicObject ? resolve((DynamicObject) v) : reference(v);
    }

    private static DynamicObject toObject(String type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        json.forEach((k, v) -> row.set(k, convert(k, v)));
        return row;
    }

    private static Object convert(String name, Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof JSONObject) {
            return toObject(name, (JSONObject) v);
        }
        if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && !(((JSONArray) v).get(0) instanceof JSONObject)) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(e -> list.add(convert(name, e)));
            return list;
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            for (Object e : (JSONArray) v) {
                entries.add(toObject(name, (JSONObject) e));
            }
            return entries;
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String) v).length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse((String) v);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return v;
    }

    private static Object reference(Object v) {
        if (v instanceof String && ((String) v).matches("\\w+:\\d+") && ENTITIES.containsKey(((String) v).split(":")[0])) {
            return find(((String) v).split(":")[0], ((String) v).split(":")[1]);
        }
        return v;
    }

    private static DynamicObject resolve(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(Store::resolve);
            }
            e.setValue(reference(e.getValue()));
        }
        return row;
    }
}

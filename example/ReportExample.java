// Stand-in for the host platform, not its code: the start. It runs one session of a user on the
// report forms: signs in (sign-in stand-in), loads the data into the store, then runs each step and
// prints what the user sees.
// mvn -q compile exec:java -Dexec.args=example/<session>.json

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.Form;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.report.ReportShowParameter;

/**
 * Runs one scripted session from the JSON file named by the first argument, printing each step and
 * then the output lines it caused.
 */
public class ReportExample {
    public static void main(String[] args) throws Exception {
        // OrderedField keeps each step's keys in file order, which matters because the verb is
        // taken as the first key of the step.
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField);
        Store.load(session.getString("data"));
        // This is the initial sign-in; a later "signin" step switches the user and org during the
        // session.
        RequestContext.signIn(session.getLongValue("user"), session.getLongValue("org"));
        for (Object s : session.getJSONArray("steps")) {
            JSONObject step = (JSONObject) s;
            // Each step is a one-key object, with the key as the verb and its value as the
            // argument; any extra keys are ignored.
            String verb = step.keySet().iterator().next();
            Object arg = step.get(verb);
            System.out.println("> " + JSON.toJSONString(step, SerializerFeature.WriteMapNullValue));
            // The form is read before the verb runs, so every verb except open and signin acts on
            // the form that is current at that point.
            Form form = Form.current();
            switch (verb) {
                case "signin":
                    RequestContext.signIn(((JSONObject) arg).getLongValue("user"), ((JSONObject) arg).getLongValue("org"));
                    break;
                case "open":
                    Form.open((String) arg, new ReportShowParameter());
                    break;
                case "set":
                    ((JSONObject) arg).forEach((key, value) -> form.set(key, Store.value(value)));
                    break;
                case "f7":
                    form.f7((String) arg);
                    break;
                case "query":
                    form.query();
                    break;
                case "click":
                    // The click argument is an object holding a field name and a row index.
                    form.click(((JSONObject) arg).getString("field"), ((JSONObject) arg).getIntValue("row"));
                    break;
                case "rows":
                    form.setRows((JSONArray) arg);
                    break;
                case "show":
                    form.show();
                    break;
                default:
                    // An unknown verb ends the whole run with an exception.
                    throw new IllegalArgumentException("unknown step " + verb);
            }
            // Buffered output is printed and cleared after each step, so each step prints only its
            // own lines.
            Form.OUT.forEach(System.out::println);
            Form.OUT.clear();
        }
    }
}

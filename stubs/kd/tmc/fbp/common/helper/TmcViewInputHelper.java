// Stand-in for the treasury base module's API, not its code.
package kd.tmc.fbp.common.helper;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class TmcViewInputHelper {
    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            control.setMustInput(mustInput);
        }
    }
}

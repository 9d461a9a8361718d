// Stand-in for the host platform's API, not its code: a control of a form.
package kd.bos.form.control;

public class Control {
    private final String key;
    private boolean mustInput;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}

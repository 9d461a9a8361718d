// Stand-in for the host platform's API, not its code: a control of a form.
package kd.bos.form.control;

public class Control {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}

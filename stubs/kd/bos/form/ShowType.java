// Stand-in for the host platform's API, not its code: where a form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}

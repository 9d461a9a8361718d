// Stand-in for the host platform's API, not its code: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showTipNotification(String message, int milliseconds);

    void showErrorNotification(String message);

    void setVisible(Boolean visible, String... keys);

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);
}

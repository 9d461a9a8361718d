// Stand-in for the host platform's API, not its code: the values of a form's fields.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    IDataEntityProperty getProperty(String key);

    DynamicObjectType getDataEntityType();
}

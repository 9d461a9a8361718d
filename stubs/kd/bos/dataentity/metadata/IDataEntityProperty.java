// Stand-in for the host platform's API, not its code: a field of a form's model.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}

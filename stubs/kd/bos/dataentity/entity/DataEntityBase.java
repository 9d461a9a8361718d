// Stand-in for the host platform's API, not its code: the base of a data entity.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}

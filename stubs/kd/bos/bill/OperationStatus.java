// Stand-in for the host platform's API, not its code.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}

// Stand-in for the host platform's API, not its code: the decimal column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    public BigDecimalType() {
        super("BigDecimal");
    }
}

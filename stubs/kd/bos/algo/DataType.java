// Stand-in for the host platform's API, not its code: the type of a data-set column.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.datatype.BigDecimalType;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    /** The type of a value; AnyType for null or other values. */
    public static DataType of(Object value) {
        return value instanceof String ? StringType : value instanceof Long || value instanceof Integer ? LongType
                : value instanceof BigDecimal ? BigDecimalType : value instanceof Boolean ? BooleanType
                : value instanceof Date ? DateType : AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the host platform's DataSet column types.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("String", "VARCHAR");
    public static final DataType LongType = new DataType("Long", "BIGINT");
    public static final DataType IntegerType = new DataType("Integer", "INT");
    public static final DataType BigDecimalType = new DataType("BigDecimal", "DECIMAL(38,10)");
    public static final DataType BooleanType = new DataType("Boolean", "BOOLEAN");
    public static final DataType DateType = new DataType("Date", "TIMESTAMP");

    private final String name;
    private final String sqlType;

    private DataType(String name, String sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    /** The H2 column type that holds this type. */
    public String sqlType() {
        return sqlType;
    }

    /** The type of a Java value (String when null or unknown). */
    public static DataType of(Object v) {
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer || v instanceof Short) {
            return IntegerType;
        }
        if (v instanceof Number) {
            return BigDecimalType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        return v instanceof java.util.Date ? DateType : StringType;
    }

    @Override
    public String toString() {
        return name;
    }
}

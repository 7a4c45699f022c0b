// Stand-in for the Kingdee platform's data types of data-set columns.
package kd.bos.algo;

public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, BooleanType, DateType
}

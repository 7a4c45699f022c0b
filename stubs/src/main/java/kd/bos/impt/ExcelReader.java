// Stand-in for the Kingdee platform's Excel reader of the import engine; the project has its own copy, which logs under this class.
package kd.bos.impt;

public class ExcelReader {
}

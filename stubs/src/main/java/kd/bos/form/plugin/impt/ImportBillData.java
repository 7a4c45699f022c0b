// Stand-in for the Kingdee platform's import row: one data row of the import file, its values by field key.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    /** the row's values by field key (a reference field as "field.number") */
    public JSONObject getData() {
        return data;
    }

    /** the row's number in the sheet (from 1) */
    public int getStartIndex() {
        return startIndex;
    }
}

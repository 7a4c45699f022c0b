// Stand-in for the Kingdee platform's selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

import com.alibaba.fastjson.JSON;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** the rows as JSON text */
    public String serialize() {
        return JSON.toJSONString(this);
    }

    public static ListSelectedRowCollection deSerialize(String text) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(JSON.parseArray(text, ListSelectedRow.class));
        return rows;
    }

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }
}

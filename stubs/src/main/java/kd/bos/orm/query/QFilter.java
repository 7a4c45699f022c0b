// Stand-in for the Kingdee platform's query filter: a condition with and/or nests, evaluated by kd.bos.stub.Filters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** the filter as JSON text: property, operator, value and nests */
    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value);
        JSONArray list = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject one = new JSONObject();
            one.put("op", nest[0]);
            one.put("f", ((QFilter) nest[1]).toSerializedString());
            list.add(one);
        }
        json.put("nests", list);
        return json.toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        for (Object one : json.getJSONArray("nests")) {
            JSONObject nest = (JSONObject) one;
            filter.nests.add(new Object[]{nest.getString("op"), fromSerializedString(nest.getString("f"))});
        }
        return filter;
    }

    /** the property is empty, or the entry row it lies in does not exist */
    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** the and/or nests in order: {"and" or "or", QFilter} */
    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }

    /** full-text like: any of the fields contains any of the values */
    public static QFilter ftlike(String[] values, String[] fields) {
        QFilter filter = null;
        for (String field : fields) {
            for (String value : values) {
                QFilter one = new QFilter(field, "ftlike", value);
                filter = filter == null ? one : filter.or(one);
            }
        }
        return filter == null ? new QFilter("1", "=", 0) : filter;
    }
}

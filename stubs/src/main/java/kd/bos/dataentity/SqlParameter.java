// Stand-in for the Kingdee platform's SQL parameter: a named value bound in order (H2 takes the value's own type).
package kd.bos.dataentity;

public class SqlParameter {

    private final String name;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

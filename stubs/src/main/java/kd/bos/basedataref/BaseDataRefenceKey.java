// Stand-in for the Kingdee platform's key of a base-data reference: the referencing entity, its table and column.
package kd.bos.basedataref;

import kd.bos.entity.BasedataEntityType;

public class BaseDataRefenceKey {

    private String baseEntityKey;
    private String refEntityKey;
    private String refDBRouteKey;
    private String refMainTable;
    private String refTable;
    private String refCol;
    private String sqlLoadIdByTime;
    private boolean refFlexProperty;
    private String refFlexField;

    /** a reference to the base data of the type from the entity */
    public static BaseDataRefenceKey create(BasedataEntityType baseEntityType, String refEntityKey) {
        BaseDataRefenceKey key = new BaseDataRefenceKey();
        key.baseEntityKey = baseEntityType.getName();
        key.refEntityKey = refEntityKey;
        return key;
    }

    public String getBaseEntityKey() {
        return baseEntityKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public void setRefEntityKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefDBRouteKey() {
        return refDBRouteKey;
    }

    public void setRefDBRouteKey(String refDBRouteKey) {
        this.refDBRouteKey = refDBRouteKey;
    }

    public String getRefMainTable() {
        return refMainTable;
    }

    public void setRefMainTable(String refMainTable) {
        this.refMainTable = refMainTable;
    }

    public String getRefTable() {
        return refTable;
    }

    public void setRefTable(String refTable) {
        this.refTable = refTable;
    }

    public String getRefCol() {
        return refCol;
    }

    public void setRefCol(String refCol) {
        this.refCol = refCol;
    }

    public String getSqlLoadIdByTime() {
        return sqlLoadIdByTime;
    }

    public void setSqlLoadIdByTime(String sqlLoadIdByTime) {
        this.sqlLoadIdByTime = sqlLoadIdByTime;
    }

    public boolean isRefFlexProperty() {
        return refFlexProperty;
    }

    public void setRefFlexProperty(boolean refFlexProperty) {
        this.refFlexProperty = refFlexProperty;
    }

    public String getRefFlexField() {
        return refFlexField;
    }

    public void setRefFlexField(String refFlexField) {
        this.refFlexField = refFlexField;
    }
}

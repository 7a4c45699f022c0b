// Stand-in for the Kingdee platform's data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    int createNewEntryRow(String entryKey);

    /** a new row inserted at the index (the rows from there move down), with the values of rowData when given */
    int createNewEntryRow(String entryKey, int index, DynamicObject rowData);

    /** a new child row of a tree entry's row, after the parent's last descendant; returns its index */
    int insertEntryRow(String entryKey, int parentRow);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void deleteEntryRows(String entryKey, int[] rows);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    void deleteEntryData(String entryKey);

    void setDataChanged(boolean dataChanged);

    boolean getDataChanged();

    /** values set until endInit fire no property-changed events */
    void beginInit();

    void endInit();
}

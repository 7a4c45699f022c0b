// Stand-in for the Kingdee platform's form data model: one data entity; setValue fires propertyChanged on the view's plug-ins.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class FormDataModel implements IDataModel {

    private final MainEntityType type;
    private DynamicObject data;
    private FormView view;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(MainEntityType type) {
        this.type = type;
    }

    /** set by the host when the view opens */
    public void bind(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
        this.dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** a field of an entry reads from the entry's current row, or null when it has none */
    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getValue(key, row);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        int size = data.getDynamicObjectCollection(entryKey).size();
        Integer row = currentRows.get(entryKey);
        return size == 0 ? -1 : row == null || row >= size ? 0 : row;
    }

    /** the user moves to a row of an entry */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key, int row) {
        return entryRow(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            change(data, key, value, 0);
        } else if (getEntryCurrentRowIndex(entry) >= 0) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        change(entryRow(key, row), key, value, row);
    }

    private void change(DynamicObject target, String key, Object value, int row) {
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (Objects.equals(old, now)) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty p = target.getDataEntityType().getProperty(key);
        PropertyChangedArgs e = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(row, target, old, now)});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(e);
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
        dataChanged = true;
    }

    /** the entry that holds a field, or null for a header field */
    public String entryOf(String key) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** the entry row that holds a field */
    private DynamicObject entryRow(String key, int row) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return ((DynamicObjectCollection) data.get(p)).get(row);
            }
        }
        throw new IllegalArgumentException("分录中不存在字段" + key);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}

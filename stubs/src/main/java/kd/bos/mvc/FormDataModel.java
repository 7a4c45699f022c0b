// Stand-in for the Kingdee platform's form data model: one data entity; setValue fires propertyChanged on the view's plug-ins.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Db;

public class FormDataModel implements IDataModel {

    private final MainEntityType type;
    private DynamicObject data;
    private FormView view;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;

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
            return localeValue(data, key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getValue(key, row);
    }

    @Override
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
        return localeValue(entryRow(key, row), key);
    }

    /** a multi-language field reads as the platform's OrmLocaleValue through the model */
    private static Object localeValue(DynamicObject obj, String key) {
        Object v = obj.get(key);
        if (obj.getDataEntityType().getProperty(key) instanceof MuliLangTextProp) {
            OrmLocaleValue locale = new OrmLocaleValue();
            locale.setLocaleValue(v == null ? null : v.toString());
            return locale;
        }
        return v;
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
        if (initializing) {
            return;
        }
        IDataEntityProperty p = target.getDataEntityType().getProperty(key);
        PropertyChangedArgs e = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(row, target, old, now)});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(e);
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        return createNewEntryRow(entryKey, rows.size(), null);
    }

    /** an index past the end of the entry is refused, as by a list */
    @Override
    public int createNewEntryRow(String entryKey, int index, DynamicObject rowData) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        if (rowData != null) {
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                    row.set(p, rowData.get(p.getName()));
                }
            }
        }
        if (row.getDataEntityType().getProperty("pid") != null) {
            // 树形分录的行在新建时即有内码，供下级行的pid引用
            row.set("id", Db.genId());
        }
        rows.add(index, row);
        renumber(rows);
        currentRows.put(entryKey, index);
        dataChanged = true;
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(entryKey, index);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterAddRow(e);
        }
        return index;
    }

    /** entry rows are numbered from 1 in their order */
    private static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType().getProperty("seq") != null) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        Object parentId = rows.get(parentRow).getPkValue();
        List<Object> family = new ArrayList<>(Collections.singletonList(parentId));
        int index = parentRow + 1;
        while (index < rows.size() && family.contains(rows.get(index).get("pid"))) {
            family.add(rows.get(index).getPkValue());
            index++;
        }
        DynamicObject rowData = new DynamicObject(rows.getDynamicObjectType());
        rowData.set("pid", parentId);
        return createNewEntryRow(entryKey, index, rowData);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return data.getDynamicObjectCollection(entryKey).get(row);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        renumber(rows);
        dataChanged = true;
        AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(entryKey, rowIndexes);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDeleteRow(e);
        }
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
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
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

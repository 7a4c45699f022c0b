/*
 * Runs a dialog that configures a microservice call, covering cloud, app, service name, batch
 * count, file transfer type and a grid of parameter rows. On open, afterCreateNewData reads a JSON
 * "config" custom parameter. It turns the cloud and app numbers back into base data ids and
 * rebuilds the rows through setEntryValue. While the user edits, propertyChanged keeps the number
 * fields in step with the base data fields and keeps val and entity mutually exclusive in each
 * row. On OK, click collects the rows through getEntryData, checks them and returns JSON of the
 * same shape to the parent.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * The plugin is its own F7 listener, so beforeF7Select can narrow the app picker once
 * registerListener has attached it.
 */
public class MicroServicecfgPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	public static final String VAL = "val";
	public static final String NAME = "name";
	public static final String CLOUDNUMBER = "cloudnumber";
	public static final String APPNUMBER = "appnumber";
	public static final String BTNOK = "btnok";
	public static final String PARAMS = "params";
	public static final String MUST = "must";
	public static final String CONFIG = "config";
	public static final String ENTITY = "entity";
	public static final String ADVCONTOOLBARAP = "advcontoolbarap";
	public static final String ADD = "add";
	public static final String CLOUD = "cloud";
	public static final String APPID = "appid";
	public static final String SERVICENAME = "servicename";
	public static final String BATCHCOUNT = "batchcount";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { VAL, BTNOK });
		this.addItemClickListeners(ADVCONTOOLBARAP);
		// The app field must exist on the form, because its F7 lookup is routed to beforeF7Select
		// on this plugin.
		BasedataEdit app = (BasedataEdit) this.getView().getControl(APPID);
		app.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (BTNOK.equals(key)) {
			JSONObject obj = new JSONObject();
			// propertyChanged keeps cloudnumber and appnumber in step with the base data fields,
			// so the returned JSON carries numbers, not ids; afterCreateNewData turns those
			// numbers back into ids.
			String cloudNumber = (String) this.getModel().getValue(CLOUDNUMBER);
			String appNumber = (String) this.getModel().getValue(APPNUMBER);
			obj.put(CLOUD, cloudNumber);
			obj.put(APPID, appNumber);
			obj.put(SERVICENAME, this.getModel().getValue(SERVICENAME));
			obj.put(BATCHCOUNT, this.getModel().getValue(BATCHCOUNT));
			obj.put("filetransfertype", this.getModel().getValue("filetransfertype"));
			List<Map<String, Object>> extParams = this.getEntryData(PARAMS,NAME, VAL, MUST,ENTITY);

			// Every row needs a val or an entity. The first row with both empty shows a
			// three-second tip and returns before anything is sent, so the dialog stays open.
			for (int i = 0; i < extParams.size(); i++) {
				Map<String, Object> extParam = extParams.get(i);
				if (StringUtils.isEmpty((String) extParam.get(VAL)) && StringUtils.isEmpty((String) extParam.get(ENTITY))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("参数值不能为空。", "MicroServicecfgPlugin_0", "sys-ricc-platform"),
							3000);
					return;
				}
			}
			// params holds one map per grid row, in grid order, with the keys name, val, must and
			// entity.
			obj.put(PARAMS, extParams);
			this.getView().returnDataToParent(obj);
			this.getView().close();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if (ADD.equalsIgnoreCase(key)) {
			this.addDecisionItem();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String config = (String) parameter.getCustomParam(CONFIG);
		// Without a config parameter the form opens empty; with one, the JSON has the same shape
		// that click builds on OK.
		if (StringUtils.isNotBlank(config)) {
			JSONObject jsonobj = (JSONObject) JSONObject.parse(config);
			String cloud = (String) jsonobj.get(CLOUD);
			if (!StringUtils.isEmpty(cloud)) {
				// The stored cloud number is looked up in bos_devportal_bizcloud; if no record
				// matches, neither cloud nor cloudnumber is set.
				DynamicObject obj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id",
						new QFilter[] { new QFilter("number", "=", cloud) });
				if (obj != null) {
					this.getModel().setValue(CLOUD, obj.getPkValue());
					this.getModel().setValue(CLOUDNUMBER, cloud);
				}
			}
			String appid = (String) jsonobj.get(APPID);
			if (!StringUtils.isEmpty(appid)) {
				DynamicObject obj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id",
						new QFilter[] { new QFilter("number", "=", appid) });
				if (obj != null) {
					this.getModel().setValue(APPID, obj.getPkValue());
					this.getModel().setValue(APPNUMBER, appid);
				}
			}
			// These three values are copied as given, so a key missing from the JSON sets null.
			this.getModel().setValue(SERVICENAME, jsonobj.get(SERVICENAME));
			this.getModel().setValue(BATCHCOUNT, jsonobj.get(BATCHCOUNT));
			this.getModel().setValue("filetransfertype", jsonobj.get("filetransfertype"));
			JSONArray extParams = jsonobj.getJSONArray(PARAMS);
			if (extParams != null && !extParams.isEmpty()) {
				this.setEntryValue(extParams, PARAMS, NAME, VAL, MUST,ENTITY);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// The row of the first change is read for every property, but only the val and entity
		// branch below uses it.
		int index = e.getChangeSet()[0].getRowIndex();
		if (CLOUD.equals(propName)) {
			DynamicObject cloud = (DynamicObject) this.getModel().getValue(CLOUD);
			if (cloud == null) {
				this.getModel().setValue(CLOUDNUMBER, null);
			} else {
				this.getModel().setValue(CLOUDNUMBER, (String) cloud.get("number"));
			}
		} else if (APPID.equals(propName)) {
			DynamicObject appid = (DynamicObject) this.getModel().getValue(APPID);
			if (appid == null) {
				this.getModel().setValue(APPNUMBER, null);
			} else {
				this.getModel().setValue(APPNUMBER, (String) appid.get("number"));
			}
		}
		// Within a row, a filled val disables entity, a filled entity disables val, and clearing
		// both enables both again; with both filled nothing changes. Example: typing "10" into row
		// 2 while it has no entity disables entity in row 2.
		if ("val".equals(propName) || "entity".equals(propName)) {
			String val = (String) this.getModel().getValue("val", index);
			String entityResult = "";
			Object obj = this.getModel().getValue("entity", index);
			if (obj!= null) {
				DynamicObject dy = (DynamicObject) this.getModel().getValue("entity", index);
				// Only the entity number is compared, so an entity whose number is empty counts as
				// no entity.
				entityResult = dy.get("number").toString();
			}
			if (!val.isEmpty() && entityResult.equals("")) {
				getView().setEnable(Boolean.FALSE, index, new String[] { "entity" });
			} else if (!entityResult.isEmpty() && val.isEmpty()) {
				getView().setEnable(Boolean.FALSE, index, new String[] { "val" });
			} else if (entityResult.isEmpty() && val.isEmpty()) {
				getView().setEnable(Boolean.TRUE, index, new String[] { "val" });
				getView().setEnable(Boolean.TRUE, index, new String[] { "entity" });
			}
		}
	}

	private void addDecisionItem() {
		AbstractGrid grid = (AbstractGrid) getView().getControl(PARAMS);
		grid.clearEntryState();
		IDataModel model = this.getModel();
		// A new row starts with entity disabled, so it is filled through val first;
		// propertyChanged enables entity again only once val is cleared and entity is empty.
		int index = model.createNewEntryRow(PARAMS);
		getView().setEnable(Boolean.FALSE, index, new String[] { "entity" });
		grid.selectRows(index);
	}

	private List<Map<String, Object>> getEntryData(String entryName, String name, String val, String must,String entityname) {
		AbstractGrid grid = (AbstractGrid) this.getControl(entryName);
		DynamicObjectCollection col = grid.getModel().getEntryEntity(entryName);
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(col.size());
		for (DynamicObject entryRow : col) {
			String nameResult = entryRow.getString(name);
			String valResult = entryRow.getString(val);
			String mustValue = entryRow.getString(must);
			String entityResult = "";
			// A row without an entity puts null under the entity key, otherwise the entity's
			// number; setEntryValue later writes this number form back.
			if (! StringUtils.isEmpty(entryRow.getString(entityname))) {
				DynamicObject dy = entryRow.getDynamicObject(entityname);
				entityResult = dy.get("number").toString();
			}else {
				entityResult = null;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(name, nameResult);
			map.put(val, valResult);
			map.put(must, mustValue);
			map.put(entityname, entityResult);
			result.add(map);
		}
		return result;
	}

	private void setEntryValue(JSONArray data, String entryName, String name, String val, String must,String entityname) {
		if (data == null || data.isEmpty()) {
			return;
		}

		IDataModel model = this.getModel();
		// All rows are created first, so every index i used below already exists.
		model.batchCreateNewEntryRow(entryName, data.size());
		for (int i = 0; i < data.size(); i++) {

			model.setValue(name, data.getJSONObject(i).get(name), i);
			model.setValue(must, data.getJSONObject(i).get(must), i);
			// A non-empty val wins: the row is put in val mode and its entity is ignored. Entity
			// is used only when val is empty, and a row with neither gets no value and no enable
			// change.
			if (! StringUtils.isEmpty((String) data.getJSONObject(i).get(val))) {
				getView().setEnable(Boolean.TRUE, i, new String[] { "val" });
				getView().setEnable(Boolean.FALSE, i, new String[] { "entity" });
				model.setValue(val, data.getJSONObject(i).get(val), i);
			}else {
				 if (! StringUtils.isEmpty((String) data.getJSONObject(i).get(entityname))) {
						getView().setEnable(Boolean.FALSE, i, new String[] { "val" });
						getView().setEnable(Boolean.TRUE, i, new String[] { "entity" });
					model.setValue(entityname, data.getJSONObject(i).get(entityname), i);
				}
			}
		}
	}
	/**
	 * 应用选择过滤器
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		//选择应用时, 只显示所选云下的应用
		DynamicObject cloud = (DynamicObject) this.getModel().getValue("cloud");
		// With no cloud chosen, the app picker is left unfiltered.
		if (cloud != null) {
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			// Apps are matched on bizcloud against the cloud's id, so only apps of the chosen
			// cloud are listed.
			QFilter qFilter = new QFilter("bizcloud", "=", cloud.get("id"));
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
}

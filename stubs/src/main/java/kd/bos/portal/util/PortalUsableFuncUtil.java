// Stand-in for the Kingdee platform's portal helper that lists the clouds and apps a user may use.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PortalUsableFuncUtil {

    private final Log log;
    private final IFormView view;

    public PortalUsableFuncUtil(Log log, IFormView view) {
        this.log = log;
        this.view = view;
    }

    /**
     * one array per cloud: the cloud ({id, number, name: {lang: text}, iscloud: true}) followed by its apps
     * ({id, number, name, cloudid, iscloud: false}); clouds without a usable app are left out.
     * The stand-in has no function permissions: every user may use every app that is not hidden (deploystatus 1).
     */
    public JSONArray getUserHasPerApp() {
        JSONArray result = new JSONArray();
        String lang = Lang.get().name();
        for (DynamicObject cloud : BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id,number,name", new QFilter[0], "number")) {
            JSONArray group = new JSONArray();
            group.add(item(cloud, lang, true));
            QFilter filter = new QFilter("bizcloud", "=", cloud.getPkValue()).and("deploystatus", "!=", "1");
            for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number,name,bizcloud", filter.toArray(), "number")) {
                JSONObject item = item(app, lang, false);
                item.put("cloudid", String.valueOf(cloud.getPkValue()));
                group.add(item);
            }
            if (group.size() > 1) {
                result.add(group);
            }
        }
        log.info("getUserHasPerApp: " + result.size() + " clouds for page " + view.getPageId());
        return result;
    }

    private static JSONObject item(DynamicObject obj, String lang, boolean isCloud) {
        JSONObject item = new JSONObject();
        item.put("id", String.valueOf(obj.getPkValue()));
        item.put("number", obj.getString("number"));
        JSONObject name = new JSONObject();
        name.put(lang, obj.getString("name"));
        item.put("name", name);
        item.put("iscloud", isCloud);
        return item;
    }
}

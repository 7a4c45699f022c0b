// Stand-in for the Kingdee platform's app metadata cache: apps (bos_devportal_bizapp) and their menus (bos_devportal_appmenu).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class AppMetadataCache {

    private static final String APP = "bos_devportal_bizapp";
    private static final String MENU = "bos_devportal_appmenu";

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = appByNumber(appNumber);
        if (app == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.setId(String.valueOf(app.getPkValue()));
        return info;
    }

    public static String getAppNumberById(String appId) {
        DynamicObject app = appById(appId);
        return app == null ? null : app.getString("number");
    }

    /** the menus of an app, ordered by seq; the cache finds the app by its id or by its number */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> menus = new ArrayList<>();
        DynamicObject app = appById(appId);
        if (app == null) {
            app = appByNumber(appId);
        }
        if (app == null) {
            return menus;
        }
        String id = String.valueOf(app.getPkValue());
        for (DynamicObject row : BusinessDataServiceHelper.load(MENU, "id,name,parent,formid,seq,shortcuticon",
                new QFilter("bizapp", "=", app.getPkValue()).toArray(), "seq")) {
            AppMenuInfo menu = new AppMenuInfo();
            menu.setId(String.valueOf(row.getPkValue()));
            DynamicObject parent = row.getDynamicObject("parent");
            menu.setParentId(parent == null ? id : String.valueOf(parent.getPkValue()));
            menu.setName(new LocaleString(row.getString("name")));
            menu.setFormId(row.getString("formid"));
            menu.setSeq(row.getInt("seq"));
            menu.setShortcutIcon(row.getString("shortcuticon"));
            menus.add(menu);
        }
        return menus;
    }

    private static DynamicObject appById(String appId) {
        return appId == null || !appId.matches("\\d+") ? null : BusinessDataServiceHelper.loadSingle(Long.parseLong(appId), APP);
    }

    private static DynamicObject appByNumber(String appNumber) {
        return appNumber == null ? null : BusinessDataServiceHelper.loadSingle(APP, "id,number", new QFilter("number", "=", appNumber).toArray());
    }
}

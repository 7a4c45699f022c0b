// Stand-in for the Kingdee platform's portal card helpers: the product's menu blacklist of an app.
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class CardUtils {

    private CardUtils() {
    }

    /** ids of the app's menus that the product hides (bos_devportal_appmenu.blacklisted) */
    public static List<String> getProductBlackMenus(String appNumber) {
        List<String> ids = new ArrayList<>();
        QFilter filter = new QFilter("bizapp.number", "=", appNumber).and("blacklisted", "=", true);
        for (DynamicObject menu : BusinessDataServiceHelper.load("bos_devportal_appmenu", "id", filter.toArray())) {
            ids.add(String.valueOf(menu.getPkValue()));
        }
        return ids;
    }
}

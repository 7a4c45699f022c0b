// Stand-in for the Kingdee platform's app metadata service: an app's metadata from its row of bos_devportal_bizapp and its function packets.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AppMetaServiceHelper {

    private AppMetaServiceHelper() {
    }

    /** the metadata of the app with this id (number, name, business cloud), or null when there is no such app */
    public static AppMetadata loadAppMetadataFromCacheById(String id, boolean loadDetail) {
        if (id == null || !id.matches("\\d+")) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number,name,bizcloud,devtype,masterid,industry",
                new QFilter("id", "=", Long.parseLong(id)).toArray());
        if (row == null) {
            return null;
        }
        AppMetadata app = new AppMetadata();
        app.setNumber(row.getString("number"));
        app.setName(new LocaleString(row.getString("name")));
        app.setBizCloudID(row.getString("bizcloud"));
        app.setDevType(row.getString("devtype"));
        app.setMasterId(row.getString("masterid"));
        app.setIndustryId(row.getLong("industry") == 0L ? null : row.getString("industry"));
        List<AppFunctionPacketElement> packets = new ArrayList<>();
        for (DynamicObject unit : QueryServiceHelper.query("bos_devportal_bizunit", "id,name,type",
                new QFilter("bizapp", "=", Long.parseLong(id)).toArray(), "number")) {
            packets.add(new AppFunctionPacketElement(unit.getString("id"), unit.getString("type"), new LocaleString(unit.getString("name"))));
        }
        app.setAppFunctionPackets(packets);
        return app;
    }
}

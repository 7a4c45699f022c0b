// Stand-in for the Kingdee platform's bill type service; the stand-in keeps no bill types.
package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.billtype.entity.BillTypeFile;

public final class BillTypeServiceHelper {

    private BillTypeServiceHelper() {
    }

    /** the bill types (id, name, ...) of the apps; the stand-in has none */
    public static List<Map<String, Object>> getBillTypesByAppId(List<String> appIds) {
        return new ArrayList<>();
    }

    public static List<BillTypeFile> exportBillTypeByIds(List<String> billTypeIds) {
        throw new UnsupportedOperationException("exporting bill types is not in the stand-in");
    }
}

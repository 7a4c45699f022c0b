// Stand-in for the Kingdee platform's custom web API plug-in: the host hands it the request body.
package kd.bos.bill;

import java.io.Serializable;
import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin extends Serializable {

    ApiResult doCustomService(Map<String, Object> params);
}

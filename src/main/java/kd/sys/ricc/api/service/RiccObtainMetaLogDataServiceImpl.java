/*
 * Returns, as a successful CustomApiResult, the metadata logs that MetaLogDataHelper finds for the
 * IDs given under "metaIds".
 */
package kd.sys.ricc.api.service;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.api.IRiccObtainDataService;
import kd.sys.ricc.business.metadata.log.MetaLog;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;

/**
 * 远程查询数据服务
 */
public class RiccObtainMetaLogDataServiceImpl implements IRiccObtainDataService {

    @Override
    @SuppressWarnings("unchecked")
    public CustomApiResult<Object> obtainData(Map<String, Object> params) {
        List<String> metaIds = (List<String>) params.get("metaIds");
        // A missing or empty ID list returns a failure result with null arguments instead of
        // querying.
        if (CollectionUtils.isEmpty(metaIds)) {
            return CustomApiResult.fail(null, null);
        }
        // 查询元数据日志
        List<MetaLog> metaDataLog = MetaLogDataHelper.getMetaDataLog(metaIds);
        return CustomApiResult.success(metaDataLog);
    }

}

/*
 * Reads metadata operation logs, either from the current account's log database or, for another
 * destination account, through a remote API call. It also opens a modal diff form between two
 * metadata snapshots. getTarMetaLogDatas picks the source: for the local case it calls
 * getMetaDataLog, which runs one join query. For the remote case it posts the ids to the target
 * account and parses the JSON reply into the same MetaLog list shape. showMerge is independent and
 * only builds form parameters from the two rows it is given.
 */
package kd.sys.ricc.business.metadata.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.enums.RiccObtainDataServiceEnum;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.TransferUtil;

import org.apache.commons.lang.StringUtils;

public class MetaLogDataHelper {

    /**
     * Custom-parameter key under which the diff form receives the older snapshot's data tag;
     * BASE_DYM carries the current one.
     */
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";

    /**
     * 按元数据id查询本账套的元数据日志
     */
    public static List<MetaLog> getMetaDataLog(List<String> metaIds) {
        List<MetaLog> metaLogs = getMetaLog(metaIds);
        return metaLogs;
    }

    private static List<MetaLog> getMetaLog(List<String> metaIds) {
        // One placeholder per id, bound in order from metaIds.toArray(); three ids give "?,?,?".
        String inParamIdStr = metaIds.stream().map(s -> "?").collect(Collectors.joining(","));
        // Joins each version row to its operation row by fid and sorts newest operation first, so
        // index 0 of the result is the latest change among all requested ids.
        String sql = "select b.fid,b.fisv,b.ftype,b.foperator,b.foperatetime,b.fversion,b.fcontent,a.fmetaid,a.fentryid,a.fmetaver, a.fdata , a.fbizappid , a.fmetanumber,a.ftype as fmetatype from t_log_metaversion a join t_log_metaoperate b on a.fid = b.fid and a.fmetaid in (" + inParamIdStr + ") order by b.foperatetime desc";
        // Runs on the log route, not the business database. The handler maps every row to a fresh
        // MetaLog and returns an empty list when nothing matches.
        return DB.query(DBRoute.log, sql, metaIds.toArray(), rs -> {
            List<MetaLog> metaLogs = new ArrayList<>(10);
            while (rs.next()) {
                MetaLog metaLog = new MetaLog();
                metaLog.setId(rs.getLong("fid"));
                metaLog.setVersion(rs.getString("fversion"));
                metaLog.setIsv(rs.getString("fisv"));
                metaLog.setType(rs.getString("ftype"));
                metaLog.setOperator(rs.getLong("foperator"));
                metaLog.setOperateTime(rs.getTimestamp("foperatetime"));
                metaLog.setContent(rs.getString("fcontent"));
                metaLog.setMetaNumber(rs.getString("fmetanumber"));
                metaLog.setMetaId(rs.getString("fmetaid"));
                metaLog.setMetaType(rs.getString("fmetatype"));
                metaLog.setData(rs.getString("fdata"));
                metaLog.setBizAppId(rs.getString("fbizappid"));
                metaLog.setMetaver(rs.getString("fmetaver"));
                metaLogs.add(metaLog);
            }
            return metaLogs;
        });
    }

    /**
     * Opens the ricc_metadatadiff form modally, comparing currentObj with lastObj. currentObj must
     * have a bizappid reference, since its number is read without a null check.
     */
    public static void showMerge(DynamicObject lastObj, DynamicObject currentObj, IFormView formView) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_metadatadiff");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BASE_DYM, currentObj.getString("data_tag"));
        parameter.setCustomParam("bizappid", currentObj.getDynamicObject("bizappid").getString("number"));
        parameter.setCustomParam("newCommitId", currentObj.getString("metaver"));
        if (null != lastObj ) {
            parameter.setCustomParam(LAST_DYM, lastObj.getString("data_tag"));
            parameter.setCustomParam("oldCommitId", lastObj.getString("metaver"));
            parameter.setCustomParam("isNotShowTree", "false");
        } else {
            parameter.setCustomParam(LAST_DYM, "");
            parameter.setCustomParam("oldCommitId", "0");
            parameter.setCustomParam("isNotShowTree", "true");
        }
        formView.showForm(parameter);
    }

    /**
     * 按元数据id查询目标账套的元数据日志
     */
    public static CustomApiResult<List<MetaLog>> getTarMetaLogDatas(List<String> metaIds, Long destAccountPk, String targetCenterUser) {

        // The current account id is compared with the destination record's number to tell whether
        // the target is this same account.
        String accountId = RequestContext.getOrCreate().getAccountId();
        DynamicObject[] destAccounts = BusinessDataServiceHelper.load("ricc_destaccount", "id,number",
            new QFilter[]{new QFilter("id", "=", destAccountPk)});
        // 当目标账套id=0 或者传入的账套id查询出来对应账套和自身一致时，查询自己账套数据。
        if (destAccountPk != 0 && (destAccounts == null || destAccounts.length <= 0
            || !StringUtils.equals(destAccounts[0].getString("number"), accountId))) {
            // Remote case: destAccountPk is non-zero, and either no destination record exists or
            // its number differs from the current account. destAccountPk must not be null, because
            // the comparison with 0 unboxes it.
            Map<String, Object> formParams = new HashMap<>(1);
            formParams.put("metaIds", metaIds);
            // Login parameters for the target account come from the destination id and the target
            // center user; the ids travel under the "metaIds" key.
            Map<String, Object> loginParams = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);
            String response = ApiUtil.getDestAccountMetaLogData(formParams, loginParams, RiccObtainDataServiceEnum.META_LOG.getType());
            // The reply is parsed as JSON straight into a CustomApiResult wrapping a MetaLog list,
            // so its field names must match MetaLog's properties.
            return JSON.parseObject(response, new TypeReference<CustomApiResult<List<MetaLog>>>() {});
        } else {
            // The local case also covers destAccountPk 0 and a destination that points back at
            // this account.
            List<MetaLog> metaDataLog = getMetaDataLog(metaIds);
            return CustomApiResult.success(metaDataLog);
        }
    }
}

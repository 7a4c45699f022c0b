/*
 * Form plugin that fills an entry grid with metadata log records fetched from a target environment
 * and lets the user compare two of them. afterCreateNewData reads the metaId, source and target
 * versions, destination account and target data center user from the custom parameters. It fetches
 * the logs through MetaLogDataHelper, narrows them to the version range when both versions are
 * nonzero, and writes each log into one grid row. The compare operation is blocked unless exactly
 * two grid rows are selected; after it runs, the two rows are passed to a modal ricc_metadatadiff
 * form with the lower metaver as the older side. Fetch failures are shown as error notifications
 * and leave the grid unchanged.
 */
package kd.sys.ricc.formplugin.metalog;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.sys.ricc.business.metadata.log.MetaLog;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 元数据日志列表，选择两行进行差异比对
 */
public class MetaDataLogFormPlugin extends AbstractFormPlugin{

    private static final Log logger = LogFactory.getLog(MetaDataLogFormPlugin.class);

    private static final String OP_COMPARE = "compare";

    /**
     * Custom parameter keys under which showMerge passes the older and newer log data to the diff
     * form.
     */
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";

    public static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String metaId = (String)customParams.get("metaId");
        // The version and account parameters arrive as plain objects and are parsed into Long
        // through their string form.
        Long srcVersion = Long.valueOf(String.valueOf(customParams.get("srcVersion")));
        Long tarVersion = Long.valueOf(String.valueOf(customParams.get("tarVersion")));
        Long destAccountPk = Long.valueOf(String.valueOf(customParams.get("destAccountPk")));
        String targetCenterUser = (String)customParams.get("targetdatacenteruser");

        List<MetaLog> metaLog = getMetaLog(metaId, srcVersion, tarVersion, destAccountPk, targetCenterUser);
        // An empty result, including the one returned after a failed fetch, returns before
        // initEntry, so the grid keeps whatever rows it already had.
        if (metaLog.size() < 1) {
            return;
        }
        initEntry(metaLog);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        if(StringUtils.equals(operate.getOperateKey(),OP_COMPARE )){
            // This guard is the precondition for afterDoOperation, which reads exactly
            // selectRows[0] and selectRows[1].
            EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length != 2){
                this.getView().showTipNotification(ResManager.loadKDString("请选择两行数据进行对比","MetaDataLogFormPlugin_0", "sys-ricc-platform", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        String operateKey = evt.getOperateKey();

        if(StringUtils.equals(operateKey,OP_COMPARE)) {
            EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

            // The selected grid indexes are used in the order they come; only metaver decides
            // which row is treated as older.
            DynamicObject srcObj = (DynamicObject)entryEntity.get(selectRows[0]);
            DynamicObject tarObj = (DynamicObject)entryEntity.get(selectRows[1]);
            long metaverSrc = srcObj.getLong("metaver");
            long metaverTar = tarObj.getLong("metaver");
            if (metaverSrc > metaverTar) {
                showMerge(tarObj, srcObj);
            } else {
                showMerge(srcObj, tarObj);
            }

        }

    }

    /**
     * Opens ricc_metadatadiff as a modal with lastObj as the older side and currentObj as the
     * newer one. Each side's data string is passed along with its metaver as a commit id, and
     * bizappid is read from the newer row's reference, so that row must have one.
     */
    private void showMerge(DynamicObject lastObj, DynamicObject currentObj) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_metadatadiff");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(LAST_DYM, lastObj.getString("data"));
        parameter.setCustomParam(BASE_DYM, currentObj.getString("data"));
        parameter.setCustomParam("bizappid", currentObj.getDynamicObject("bizappid").getString("number"));
        parameter.setCustomParam("newCommitId", currentObj.getString("metaver"));
        parameter.setCustomParam("oldCommitId", lastObj.getString("metaver"));
        parameter.setCustomParam("isNotShowTree", "false");
        this.getView().showForm(parameter);
    }

    /**
     *  获取目标的元数据日志，两个版本都不为 0 时只保留两个版本之间的日志
     *
     * @return java.util.List<MetaLog>
     */
    private List<MetaLog> getMetaLog(String metaId, Long srcVersion, Long tarVersion, Long destAccountPk, String targetCenterUser) {
        CustomApiResult<List<MetaLog>> customApiResult = null;
        try {
            // 按元数据id 获取目标环境的元数据日志
            customApiResult = MetaLogDataHelper.getTarMetaLogDatas(Collections.singletonList(metaId),
                destAccountPk, targetCenterUser);
            // A failed status shows the returned message and yields an empty list.
            if (!customApiResult.isStatus()) {
                this.getView().showErrorNotification(customApiResult.getMessage());
                return Collections.emptyList();
            }
            List<MetaLog> dataList = customApiResult.getData();

            // Filtering needs both versions to be nonzero, and if either is 0 all logs are kept;
            // with src 10 and tar 4, only logs with metaver from 4 to 10 remain.
            if (tarVersion != null && tarVersion != 0 && srcVersion != null && srcVersion != 0) {
                dataList = dataList.stream().filter(o -> isBetween(srcVersion, tarVersion, o)).collect(Collectors.toList());
            }
            return dataList;
        } catch (Exception e) {
            logger.error("元数据差异比对访问目标环境数据失败", e);
            // The format uses positional placeholders, so the trace id fills %1$s and the
            // exception message fills %2$s in whatever order the localized text places them.
            String error = String.format(
                ResManager.loadKDString("访问目标环境失败，错误信息“%2$s”，错误日志TraceId“%1$s”",
                    "MetaDataLogFormPlugin_1", "sys-ricc-platform", new Object[0]),
                RequestContext.get().getTraceId(), e.getMessage());
            this.getView().showErrorNotification(error);
        }
        return Collections.emptyList();
    }

    /**
     * Inclusive range test that works with the two bounds in either order: with src 4 and tar 10,
     * metaver 4, 7 and 10 pass and 11 fails. Parsing throws NumberFormatException if metaver is
     * not a plain long.
     */
    private static boolean isBetween(Long srcVersion, Long tarVersion, MetaLog obj) {
        return (Long.parseLong(obj.getMetaver()) >= tarVersion
            && Long.parseLong(obj.getMetaver()) <= srcVersion) ||
            (Long.parseLong(obj.getMetaver()) >= srcVersion
                && Long.parseLong(obj.getMetaver()) <= tarVersion);
    }

    /**
     *  初始化分录
     */
    private void initEntry(List<MetaLog> metaLogs) {
        // The loop reads metaLogs.get(index), which relies on the cleared grid placing the new
        // rows at indexes 0 to size - 1.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        int[] indexes = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, metaLogs.size());

        for (int index : indexes) {
            MetaLog metaLog = metaLogs.get(index);
            this.getModel().setValue("isv", metaLog.getIsv(),index);
            this.getModel().setValue("type", metaLog.getType(),index);
            this.getModel().setValue("operator", metaLog.getOperator(),index);
            this.getModel().setValue("operatetime", metaLog.getOperateTime(),index);
            this.getModel().setValue("version", metaLog.getVersion(),index);
            this.getModel().setValue("content", metaLog.getContent(),index);
            this.getModel().setValue("version", metaLog.getVersion(),index);
            this.getModel().setValue("metaid", metaLog.getMetaId(),index);
            this.getModel().setValue("metanumber", metaLog.getMetaNumber(),index);
            this.getModel().setValue("metatype", metaLog.getMetaType(),index);
            this.getModel().setValue("data", metaLog.getData(),index);
            this.getModel().setValue("bizappid", metaLog.getBizAppId(),index);
            this.getModel().setValue("metaver", metaLog.getMetaver(),index);
        }
        // Pushes all the model changes to the grid in one view update.
        this.getView().updateView(ENTRY_ENTITY);
    }

}

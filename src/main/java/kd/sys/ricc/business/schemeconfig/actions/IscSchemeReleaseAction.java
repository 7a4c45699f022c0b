/*
 * Releases the RICC-numbered integration service flows that are still disabled, using the release
 * operation on isc_service_flow. isOver and doAction share one query for those flows. Once every
 * matching flow is enabled, isOver returns true and reports completion. doAction submits all
 * pending flows in one operation and maps its result to status and message.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;

/**
 * 发布集成服务流程
 */
public class IscSchemeReleaseAction extends AbstractIscInitAction {
    public IscSchemeReleaseAction() {
        super();
        this.setId(IscInitActionHelper.ACTION_SCHEMERELEASE_PK);
        this.setName(ResManager.loadKDString("发布集成服务流程", "IscSchemeReleaseAction_0", "sys-ricc-platform", new Object[0]));
    }

    /**
     * 判断服务流程是否已经发布
     * @return true，已经发布；否则，false
     */
    @Override
    public boolean isOver() {
        List<Object> flows = getDisableServiceFlow();
        boolean isOver = flows.isEmpty();
        if (isOver){
            getMsg().append(ResManager.loadKDString("服务流程已全部发布", "IscSchemeReleaseAction_1", "sys-ricc-platform", new Object[0]));
            setProgress(5);
        }
        return isOver;
    }

    /**
     * 发布未启用的服务流程
     */
    @Override
    public void doAction() {
        List<Object> flows = getDisableServiceFlow();
        // 发布，同时标记后台操作
        OperateOption option = OperateOption.create();
        // Both option variables are passed to the operation as strings, not booleans.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        // All pending flow keys go through a single release call, so one OperationResult covers
        // every flow.
        OperationResult result = OperationServiceHelper.executeOperate("release", "isc_service_flow", flows.toArray(new Object[0]), option);
        if (!result.isSuccess()){
            setStatus(4);
            // The message joins the operation's own message with its error and validation list, or
            // an empty string when that list is empty.
            getMsg().append(String.format(ResManager.loadKDString("发布集成服务流程发生异常:%1$s，%2$s", "IscSchemeReleaseAction_2", "sys-ricc-platform", new Object[0]), result.getMessage(), result.getAllErrorOrValidateInfo().isEmpty() ? "" : result.getAllErrorOrValidateInfo().toString()));
            return;
        }

        getMsg().append(ResManager.loadKDString("服务流程已全部发布", "IscSchemeReleaseAction_1", "sys-ricc-platform", new Object[0]));
        setStatus(3);
        setProgress(5);

    }

    /**
     * 获取需要发布的服务流程
     * @return 服务流程主键
     */
    private List<Object> getDisableServiceFlow(){
        // Both conditions must hold, so an enabled RICC flow, or a disabled flow with another
        // number, is not released.
        QFilter qFilter = new QFilter("enable","=", false)
                .and("number", "like", "RICC%");
        return QueryServiceHelper.queryPrimaryKeys("isc_service_flow", qFilter.toArray(), null, -1);
    }
}

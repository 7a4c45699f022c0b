/*
 * Enables the integration trigger records whose number starts with "RICC" and which are still
 * disabled. isOver and doAction each run the same primary-key query, so isOver reports completion
 * exactly when that query comes back empty, and doAction passes its keys to the "enable"
 * operation. doAction always sets status 3 and progress 5, and only the message shows whether
 * enabling worked.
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
 * description: 启用默认启动方案
 *
 */
public class IscSchemeEnableAction extends AbstractIscInitAction {

    public IscSchemeEnableAction() {
        setId(IscInitActionHelper.ACTION_SCHEMEENABLE_PK);
        setName(ResManager.loadKDString("启用集成启动方案",
            "IscSchemeEnableAction_0", "sys-ricc-platform"));

    }

    /**
     * 判断是否方案已全部启用
     *
     * @return 方案是否已全部启用
     */
    @Override
    public boolean isOver() {
        List<Object> launchers = getDisableScheme();
        boolean isOver = launchers.isEmpty();
        if (isOver) {
            getMsg().append(ResManager.loadKDString("启动方案已全部启用",
                "IscSchemeEnableAction_1", "sys-ricc-platform"));
            setProgress(5);
        }
        return isOver;
    }

    /**
     * 启用未启用的方案
     *
     */
    @Override
    public void doAction() {
        List<Object> launchers = getDisableScheme();
        OperateOption option = OperateOption.create();
        // The operation runs with ishasright set to "true" and isStrict set to "false", both
        // passed as strings.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        // 执行启用操作
        OperationResult enableResult = OperationServiceHelper.executeOperate(
            "enable", "isc_data_copy_trigger",
            launchers.toArray(new Object[0]), option);
        // When enabling fails, the error details are appended only if any exist, so an empty list
        // adds an empty string after the comma.
        if (!enableResult.isSuccess()) {
            getMsg().append(
                String.format(ResManager.loadKDString("集成方案启用未成功，请手工启用: %1$s,%2$s",
                    "IscSchemeEnableAction_2", "sys-ricc-platform"),
                    enableResult.getMessage(),
                    (enableResult.getAllErrorOrValidateInfo().isEmpty() ? ""
                        : enableResult.getAllErrorOrValidateInfo().toString())));
        } else {
            getMsg().append(ResManager.loadKDString("启动方案已全部启用",
                "IscSchemeEnableAction_1", "sys-ricc-platform"));
        }
        // Status and progress are the same on both branches, so a failed enable still ends here
        // and relies on the message asking for manual enabling.
        setStatus(3);
        setProgress(5);
    }

    private List<Object> getDisableScheme() {
        QFilter qFilter = new QFilter("enable", "=", Boolean.FALSE)
            .and("number", "like", "RICC%");
        // The -1 limit and null order return every matching key, unsorted.
        return QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger",
            qFilter.toArray(), null, -1);
    }
}

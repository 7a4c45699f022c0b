/*
 * Keeps a controlled-page list and two permission business roles in step with go-live guide
 * records as they are saved, disabled or deleted. For each entity, beginOperationTransaction first
 * calls doProceesAppControlledList, which writes or removes the ricc_appcontrolledlist row for the
 * bound page. Entities whose call throws KDBizException are reported and dropped. The remaining
 * entities go together to doBizRoleUpdate inside one transaction, which adds or removes their
 * pages in the bizroledisperm entries of two roles and saves both roles. The operation then
 * continues only with those remaining entities.
 */
package kd.sys.ricc.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.enums.BaseDataRightEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * @desc: 处理实施项目上线导航数据存储操作
 */
public class ImplProjectGuideOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(ImplProjectGuideOp.class);

    /**
     * Adds fields to the set loaded for the operation; controlled, page and rightpage are read by
     * the two helpers below.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("ispreset");
        e.getFieldKeys().add("controlled");
        e.getFieldKeys().add("page");
        e.getFieldKeys().add("rightpage");
        e.getFieldKeys().add("rely");
        e.getFieldKeys().add("relylevel");
    }

    /**
     * Handles each entity on its own: if its controlled-list step fails, its error is recorded and
     * it is left out of the role update and the rest of the operation.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        List<DynamicObject> successObjs = new ArrayList<>();
        for (DynamicObject obj : e.getDataEntities()) {
            try {
                doProceesAppControlledList(operationKey, obj);
                successObjs.add(obj);
            } catch (KDBizException exp) {
                operationResult.addErrorInfo(CommonUtil.buildOpErrMessage(obj, exp));
            }
        }
        // Runs the role update under TX.required. On any failure the transaction is marked for
        // rollback, the error is logged and recorded with no particular entity (null), and the
        // entity list below is still applied.
        try (TXHandle txHandle = TX.required()) {
            try {
                doBizRoleUpdate(successObjs.toArray(new DynamicObject[0]), e.getOperationKey());
            } catch (KDBizException exp) {
                txHandle.markRollback();
                logger.error("处理实施配置中心配置项加入禁用新增和禁用修改业务角色出错。", exp);
                operationResult.addErrorInfo(CommonUtil.buildOpErrMessage(null, exp));
            } catch (Exception ec) {
                txHandle.markRollback();
                logger.error("处理实施配置中心配置项加入禁用新增和禁用修改业务角色出错。", ec);
                String message =
                        ResManager.loadKDString("实施配置中心配置项加入禁用新增和禁用修改业务角色失败,", "ImplProjectGuideOp_0",
                                "sys-ricc-platform", new Object[0]);
                KDBizException kdBizException =
                        new KDBizException(new ErrorCode("save_impguide_error", message + ec.getMessage()));
                operationResult.addErrorInfo(CommonUtil.buildOpErrMessage(null, kdBizException));
            }
        }
        // Replaces the operation's entities with those whose controlled-list step succeeded. For
        // example, if 3 arrive and the second throws, later steps see entities 1 and 3. A role
        // update failure removes none of them.
        e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Adds or removes each guide's page in the bizroledisperm collections of the two roles, then
     * saves both roles in one save on perm_busirole. Throws KDBizException when the roles are not
     * configured or the save fails.
     */
    private void doBizRoleUpdate(DynamicObject[] datas, String operationKey) {
        // 处理禁用动态权限的功能位
        String basicsetchange = SysParaUtil.getChangePermType();
        // When the change-permission parameter is HAVE_NEWANDCHANGE_PERM or NO_DATA, the roles are
        // left untouched, even on delete or disable.
        if (BaseDataRightEnum.HAVE_NEWANDCHANGE_PERM.getVal().equals(basicsetchange)
                || BaseDataRightEnum.NO_DATA.getVal().equals(basicsetchange)) {
            return;
        }
        Map<Object, DynamicObject> busRoleMap = PermissionUtil.getRiccBizRole();
        // Fewer than two entries means the environment roles are not set up, and the two lookups
        // below need both.
        if (busRoleMap.size() < 2) {
            throw new KDBizException(new ErrorCode("save_impguide_error", ResManager.loadKDString(
                "实施配置中心配置项加入禁用新增和禁用修改业务角色失败,可能是环境没有进行初始化配置，请先前往【实施配置中心】->【基础设置】->【参数设置】配置相关环境角色后，在进行保存",
                "ImplProjectGuideOp_1", "sys-ricc-platform", new Object[0])));
        }
        // The two roles are picked by fixed keys of busRoleMap. Each role's bizroledisperm
        // collection is edited in place and set back before the save.
        DynamicObject bizroledisAddPerm = busRoleMap.get(1407814994422136832L);
        DynamicObjectCollection bizroledisAddPermCollecction =
                bizroledisAddPerm.getDynamicObjectCollection("bizroledisperm");
        DynamicObject bizroledisEditPerm = busRoleMap.get(1407809474541912064L);
        DynamicObjectCollection bizroledisEditPermCollecction =
                bizroledisEditPerm.getDynamicObjectCollection("bizroledisperm");
        // Collects every rightpage id so the publish-app records for all pages are fetched in one
        // call rather than one call per guide.
        List<String> guidePageList = new ArrayList<>(datas.length);
        for (DynamicObject oneGuide : datas) {
            guidePageList.add(oneGuide.getString("rightpage.id"));
        }
        // 获取页面对应的发布库表信息
        DynamicObject[] bizPublishAppCollection = PermissionUtil.getPublishAppCollection(guidePageList);

        for (DynamicObject obj : datas) {
            String pageId = obj.getString("rightpage.id");
            String appId = obj.getString("rightpage.bizappid");
            // A guide is taken out of both roles when it is not controlled or the operation is
            // delete or disable. Otherwise its page, with matching publish-app entries, is added
            // to both roles, each with its own permission item string.
            if (!obj.getBoolean("controlled") || "delete".equals(operationKey) || "disable".equals(operationKey)) {
                PermissionUtil.removeoneGuideFromDisablePerm(pageId, bizroledisEditPermCollecction);
                PermissionUtil.removeoneGuideFromDisablePerm(pageId, bizroledisAddPermCollecction);
            } else {
                // 编辑
                PermissionUtil.addOneGuideToDisablePerm(pageId, appId, bizroledisEditPermCollecction,
                        "4715a0df000000ac");
                PermissionUtil.bizObjPublishAppToDisblePerm(pageId, appId, bizPublishAppCollection,
                        bizroledisEditPermCollecction, "4715a0df000000ac");
                // 新增
                PermissionUtil.addOneGuideToDisablePerm(pageId, appId, bizroledisAddPermCollecction,
                        "47156aff000000ac");
                PermissionUtil.bizObjPublishAppToDisblePerm(pageId, appId, bizPublishAppCollection,
                        bizroledisAddPermCollecction, "47156aff000000ac");
            }
        }
        // Writes the edited collections back onto the role objects so the save below persists
        // them.
        bizroledisAddPerm.set("bizroledisperm", bizroledisAddPermCollecction);
        bizroledisEditPerm.set("bizroledisperm", bizroledisEditPermCollecction);
        // 执行禁用新增修改权限保存
        OperationResult operationResult =
                OperationServiceHelper.executeOperate("save", "perm_busirole", new DynamicObject[] {bizroledisAddPerm,
                        bizroledisEditPerm}, OperateOption.create());
        // The thrown message appends the save's message and, when any exist, its error and
        // validation details, so the cause reaches the caller.
        if (operationResult.isSuccess() == false) {
            String message = ResManager.loadKDString("实施配置中心配置项加入禁用新增和禁用修改业务角色失败！请重新保存，如还是报错请联系管理员，错误原因：",
                    "ImplProjectGuideOp_2", "sys-ricc-platform", new Object[0]);
            throw new KDBizException(new ErrorCode("save_impguide_error",
                    message + operationResult.getMessage() + (operationResult.getAllErrorOrValidateInfo().isEmpty() ? "" :
                            operationResult.getAllErrorOrValidateInfo().toString())));
        }
    }

    /**
     * Acts only on controlled guides. Operations other than delete create or overwrite the
     * ricc_appcontrolledlist row matched by page number, and delete removes that row. Uncontrolled
     * guides return with no change.
     */
    private void doProceesAppControlledList(String operationKey, DynamicObject obj) {
        String number = obj.getString("number");
        String name = obj.getString("name");
        boolean controlled = obj.getBoolean("controlled");
        if (controlled) {
            DynamicObject pageInfo = (DynamicObject) obj.get("page");
            // A controlled guide must have a bound page; otherwise the entity fails with its
            // number and name in the message.
            if (pageInfo == null) {
                throw new KDBizException(new ErrorCode("error",
                        String.format(
                                ResManager.loadKDString("编码：%1$s 名称：%2$s 的单据未绑定页面", "ImplProjectGuideOp_3",
                                        "sys-ricc-platform", new Object[0]), number, name)));
            }
            String pageNumber = pageInfo.getString("number");
            String bizappid = pageInfo.getString("bizappid");
            // The page's bizappid is resolved through the cached bos_devportal_bizapp record, and
            // that record's id is what gets stored as app.
            DynamicObject appInfo = BusinessDataServiceHelper.loadSingleFromCache(bizappid, "bos_devportal_bizapp");
            String appId = appInfo.getString("id");
            // All permission items of the page are stored as one comma-joined string; for example,
            // items a and b become "a,b".
            Set<String> permSet = EntityMetadataCache.getPermissionItems(pageNumber); // 获取到所有动态权限项
            // Only one controlled-list row is loaded per page number, so an existing row is
            // updated instead of a second one being added.
            QFilter qFilter = new QFilter("page", QCP.equals, pageNumber);
            DynamicObject appcontrolledlist =
                    BusinessDataServiceHelper.loadSingle("ricc_appcontrolledlist",
                            "id,app,page,perm,opuser,createtime", qFilter.toArray());

            // Every operation other than delete, including disable, saves the row.
            if (!"delete".equals(operationKey)) {
                if (appcontrolledlist == null) {
                    appcontrolledlist = BusinessDataServiceHelper.newDynamicObject("ricc_appcontrolledlist");
                }
                appcontrolledlist.set("app", appId);
                appcontrolledlist.set("page", pageNumber);
                appcontrolledlist.set("perm", StringUtils.join(permSet.toArray(), ","));
                // The opuser and createtime fields are rewritten on each save, so createtime holds
                // the latest write, not the first one.
                appcontrolledlist.set("opuser", UserServiceHelper.getCurrentUserId());
                appcontrolledlist.set("createtime", System.currentTimeMillis());

                OperateOption option = OperateOption.create();
                OperationResult appOperationResult =
                        SaveServiceHelper.saveOperate("ricc_appcontrolledlist", new DynamicObject[] {appcontrolledlist},
                                option);
                if (appOperationResult.isSuccess() == false) {
                    throw new KDBizException(new ErrorCode("save_impguide_error",
                            String.format(
                                    ResManager.loadKDString("编码：%1$s 名称：%2$s 生成受控清单失败，请重试！",
                                            "ImplProjectGuideOp_4", "sys-ricc-platform", new Object[0]), number, name)));
                }
            } else {
                // Deleting a guide that has no row does nothing, while a delete that removes zero
                // rows fails the entity.
                if (appcontrolledlist != null) {
                    QFilter delFilter = new QFilter("id", QCP.equals, appcontrolledlist.getLong("id"));
                    int delNumber = DeleteServiceHelper.delete("ricc_appcontrolledlist", delFilter.toArray());
                    if (delNumber <= 0) {
                        throw new KDBizException(new ErrorCode("save_impguide_error", String.format(
                                ResManager.loadKDString("编码：%1$s 名称：%2$s 受控清单删除失败，请重试！", "ImplProjectGuideOp_5",
                                        "sys-ricc-platform", new Object[0]), number, name)));
                    }
                }
            }
        }
    }
}

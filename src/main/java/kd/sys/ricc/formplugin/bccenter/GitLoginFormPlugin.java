/*
 * Collects a Git user name, password, remote URL and branch, and returns the user name and branch
 * to the parent form. afterCreateNewData restores an earlier entry from the distributed cache
 * "ricc_git_userInfo". That entry is keyed by cluster, account and the encoded user name passed in
 * as "username", and is used only when its cached userid matches the current user. Clicking the
 * URL field checks the fields, verifies the account against the remote and reloads the branch
 * list. OK repeats those checks and requires that the chosen branch still exists remotely;
 * saveParameter then writes local storage and the cache before the form returns its data and
 * closes. checkUrlParameter and validateGitUrl return true when they have already shown a message
 * and the caller must stop.
 */
package kd.sys.ricc.formplugin.bccenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>
 * 云桥版本发布 Git界面
 *
 */
public class GitLoginFormPlugin extends AbstractFormPlugin {

    /**
     * click compares against the lower-cased control key, so this constant has to stay in lower
     * case.
     */
    private final static String BTN_OK = "btnok";

    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        // A click on "giturl" runs the account check and branch reload. A click on BTN_OK runs the
        // full check and the save.
        this.addClickListeners("giturl", "gitbranch", BTN_OK);
    }

    /**
     * 创建表格数据后，新增产生额外的初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取缓存中保存的Git信息并赋值
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // This custom parameter carries the encoded user name, the same value saveParameter uses
        // in the cache key. When it is blank, nothing is restored.
        String encryptUserName = (String)formShowParameter.getCustomParam("username");
        if (StringUtils.isNotEmpty(encryptUserName)) {
            String distributeKey =
                    Instance.getClusterName() + "." + RequestContext.get().getAccountId() + ".git." + encryptUserName;
            DistributeSessionlessCache cache =
                    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ricc_git_userInfo",
                            new DistributeCacheHAPolicy());
            // The entry counts only if it exists and its "userid" equals the current user id as a
            // string. Otherwise the account and branch controls are hidden and nothing is filled
            // in.
            boolean ownCache = cache.contains(distributeKey) && String.valueOf(RequestContext.get().getCurrUserId())
                    .equals(cache.get(distributeKey, "userid"));
            this.getView().setVisible(ownCache, "account", "branch");
            if (ownCache) {
                // The cache holds the password in encoded form. Both the name and the password are
                // decoded before they go into the model.
                String userName = Encrypters.decode(encryptUserName);
                String encryptPassGit = (String)cache.get(distributeKey, "passgit");
                String passGit = Encrypters.decode(encryptPassGit);
                String gitUrl = (String)cache.get(distributeKey, "giturl");
                String gitBranch = (String)cache.get(distributeKey, "gitbranch");

                this.getModel().setValue("username", userName);
                this.getModel().setValue("passgit", passGit);
                this.getModel().setValue("giturl", gitUrl);
                // Restoring contacts the remote to fill the branch list. The cached branch is kept
                // only if it is still listed.
                List<String> branches = setBranchItems(userName, passGit, gitUrl);
                // When the branch fetch fails, setBranchItems returns an empty list or null, and
                // both cases clear the branch.
                if (branches != null && branches.contains(gitBranch)) {
                    this.getModel().setValue("gitbranch", gitBranch);
                } else {
                    this.getModel().setValue("gitbranch", null);
                }
            }
        }
    }

    /**
     * 按钮事件回调
     */
    @Override
    public void click(EventObject evt) {
        // The key is lower-cased so it matches the constants whatever case the control key has.
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        String gitUsername = (String)this.getModel().getValue("username");
        // The name, password and URL are trimmed only when they are not blank. The branch value is
        // used as it is.
        if (StringUtils.isNotBlank(gitUsername))
            gitUsername = gitUsername.trim();
        String passGit = (String)this.getModel().getValue("passgit");
        if (StringUtils.isNotBlank(passGit))
            passGit = passGit.trim();
        String gitUrl = (String)this.getModel().getValue("giturl");
        if (StringUtils.isNotBlank(gitUrl))
            gitUrl = gitUrl.trim();
        String gitBranch = (String)this.getModel().getValue("gitbranch");
        // The URL click runs in order: field checks, remote account check, then the branch list.
        // Each check stops at its first message.
        if (StringUtils.equals("giturl", key)) {
            // Git远程仓库
            if (checkUrlParameter(gitUsername, passGit, gitUrl)) {
                return;
            }
            if (validateGitUrl(gitUsername, passGit, gitUrl)) {
                return;
            }
            List<String> branches = setBranchItems(gitUsername, passGit, gitUrl);
            if (branches == null) {
                this.getModel().setValue("gitbranch", null);
            } else {
                // Branch choice works like this. If "main" is listed and the current branch is
                // blank or not listed, "main" is picked; otherwise a branch that is not listed is
                // cleared. For example, [dev, main] with "feature" gives main, [dev] with
                // "feature" clears it, and [dev] with "dev" keeps it.
                if (branches.contains("main") && (StringUtils.isEmpty(gitBranch) || !branches.contains(gitBranch))) {
                    // 默认选中分支main
                    this.getModel().setValue("gitbranch", "main");
                } else if (!branches.contains(gitBranch)) {
                    this.getModel().setValue("gitbranch", null);
                }
            }
            // Git登录信息验证成功
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("Git\u767b\u5f55\u4fe1\u606f\u9a8c\u8bc1\u6210\u529f\u3002", "GitLoginFormPlugin_6",
                            "sys-ricc-platform",
                            new Object[0]));
        } else if (StringUtils.equals(BTN_OK, key)) {
            // 确定按钮
            if (checkUrlParameter(gitUsername, passGit, gitUrl)) {
                return;
            }
            // A branch must be chosen before any remote call is made. This check sits between the
            // field checks and the account check.
            if (StringUtils.isBlank(gitBranch)) {
                // Git远程分支不能为空。
                this.getView()
                        .showTipNotification(ResManager.loadKDString("Git\u8fdc\u7a0b\u5206\u652f\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                                "GitLoginFormPlugin_1", "sys-ricc-platform", new Object[0]));
                return;
            }
            if (validateGitUrl(gitUsername, passGit, gitUrl)) {
                return;
            }
            List<String> branches = setBranchItems(gitUsername, passGit, gitUrl);
            // The branch list is fetched again, so a branch that was removed or cannot be seen is
            // rejected and cleared. The message names the branch through its %s placeholder.
            if (branches == null || !branches.contains(gitBranch)) {
                // Git远程分支不存在或没有权限查看
                this.getModel().setValue("gitbranch", null);
                this.getView().showTipNotification(
                        ResManager.loadKDString("Git\u8fdc\u7a0b\u5206\u652f%s\u4e0d\u5b58\u5728\u6216\u6ca1\u6709\u6743\u9650\u67e5\u770b\uff0c\u8bf7\u5207\u6362Git\u8fdc\u7a0b\u5206\u652f\u3002",
                                "GitLoginFormPlugin_10", "sys-ricc-platform", new Object[] {gitBranch}));
                return;
            }
            // 将账号信息存入分布式缓存
            Map<String, String> dataMap = saveParameter(gitUsername, passGit, gitUrl, gitBranch);
            this.getView().returnDataToParent(dataMap);
            this.getView().close();
        }
    }

    /**
     * 保存参数
     *
     * @param gitUsername git账号
     * @param passGit git密码
     * @param gitUrl 远程地址
     * @param gitBranch 远程分支
     */
    private Map<String, String> saveParameter(String gitUsername, String passGit, String gitUrl, String gitBranch) {
        // The encoded user name is both the local-storage value and part of the cache key. The
        // password is stored only in encoded form.
        String encryptUserName = Encrypters.encode(gitUsername);
        String encryptPassGit = Encrypters.encode(passGit);
        long currUserId = RequestContext.get().getCurrUserId();
        // CloudManageFormPlugin reads local storage under this same per-user key.
        String key = "ricc_gitmsg_" + currUserId;
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setClientLocalStorage(key, encryptUserName);
        String distributeKey =
                Instance.getClusterName() + "." + RequestContext.get().getAccountId() + ".git." + encryptUserName;
        DistributeSessionlessCache cache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ricc_git_userInfo",
                        new DistributeCacheHAPolicy());
        // Four fields are written under one key. The URL and branch are stored as plain text.
        // "userid" is the value afterCreateNewData compares to decide whether the entry belongs to
        // the current user.
        cache.put(distributeKey, "giturl", gitUrl);
        cache.put(distributeKey, "gitbranch", gitBranch);
        cache.put(distributeKey, "passgit", encryptPassGit);
        cache.put(distributeKey, "userid", String.valueOf(currUserId));
        // The user name is returned in plain form, not encoded.
        Map<String, String> dataMap = new HashMap<>(2);
        dataMap.put("username", gitUsername);
        dataMap.put("gitbranch", gitBranch);
        return dataMap;
    }

    /**
     * 校验git参数
     *
     * @param gitUsername git账号
     * @param passGit git密码
     * @param gitUrl 远程地址
     */
    private boolean checkUrlParameter(String gitUsername, String passGit, String gitUrl) {
        // The checks run in a fixed order and only the first failure is shown. A return value of
        // true means the input is invalid.
        if (StringUtils.isBlank(gitUsername)) {
            // KingCode账号不能为空。
            this.getView()
                    .showTipNotification(ResManager.loadKDString("KingCode\u8d26\u53f7\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                            "GitLoginFormPlugin_2", "sys-ricc-platform", new Object[0]));
            return true;
        }
        if (StringUtils.isBlank(passGit)) {
            // KingCode密码不能为空。
            this.getView()
                    .showTipNotification(ResManager.loadKDString("KingCode\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                            "GitLoginFormPlugin_3", "sys-ricc-platform", new Object[0]));
            return true;
        }
        if (StringUtils.isBlank(gitUrl)) {
            // Git远程地址不能为空。
            this.getView()
                    .showTipNotification(ResManager.loadKDString("Git\u8fdc\u7a0b\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                            "GitLoginFormPlugin_4", "sys-ricc-platform", new Object[0]));
            return true;
        }
        // The URL must end with ".git". For example, "host/repo" fails and "host/repo.git" passes.
        if (StringUtils.isNotBlank(gitUrl) && !gitUrl.endsWith(".git")) {
            // Git远程地址不正确。
            this.getView()
                    .showTipNotification(ResManager.loadKDString("Git\u8fdc\u7a0b\u5730\u5740\u4e0d\u6b63\u786e\u3002",
                            "GitLoginFormPlugin_5", "sys-ricc-platform", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 验证Git URL
     *
     * @param gitUsername git账号
     * @param passGit git密码
     * @param gitUrl 远程地址
     */
    private boolean validateGitUrl(String gitUsername, String passGit, String gitUrl) {
        try {
            // Any exception counts as a failure, and its message picks the notification. "not
            // authorized" gives an account and permission hint naming the user, "timed out" gives
            // a timeout hint, and any other message gives the generic branch-fetch error with the
            // exception text.
            GITCodeHostingServiceImpl.checkRemoteAccount(gitUrl, gitUsername, passGit);
        } catch (Exception e) {
            if (e.getMessage().contains("not authorized")) {
                // 请确认当前账号：%s是否正确，或者检查账号是否具有相应的权限。
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u8bf7\u786e\u8ba4\u5f53\u524d\u8d26\u53f7\uff1a%s\u662f\u5426\u6b63\u786e\uff0c\u6216\u8005\u68c0\u67e5\u8d26\u53f7\u662f\u5426\u5177\u6709\u76f8\u5e94\u7684\u6743\u9650\u3002",
                                "GitLoginFormPlugin_7", "sys-ricc-platform", new Object[] {gitUsername}));
            } else if (e.getMessage().contains("timed out")) {
                // 连接超时，请检查账号是否正确或者网络是否正常后重试。
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u8d26\u53f7\u662f\u5426\u6b63\u786e\u6216\u8005\u7f51\u7edc\u662f\u5426\u6b63\u5e38\u540e\u91cd\u8bd5\u3002",
                                "GitLoginFormPlugin_8", "sys-ricc-platform", new Object[0]));
            } else {
                // 获取Git远程分支失败: %s
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("\u83b7\u53d6Git\u8fdc\u7a0b\u5206\u652f\u5931\u8d25: %s", "GitLoginFormPlugin_9",
                                        "sys-ricc-platform",
                                        new Object[0]),
                                e.getMessage()));
            }
            return true;
        }
        return false;
    }

    /**
     * git分支下拉项初始化
     *
     * @param gitUsername git账号
     * @param passGit git密码
     * @param gitUrl 远程地址
     */
    private List<String> setBranchItems(final String gitUsername, final String passGit, final String gitUrl) {
        // If getBranchs throws, this empty list is what gets returned.
        List<String> branches = new ArrayList<>(16);
        try {
            branches = GitOperationUtil.getBranchs(gitUrl, gitUsername, passGit);
            // The combo items are replaced only when branches are found, so an empty result leaves
            // the earlier items in place. Each item uses the branch name as both its label and its
            // value.
            if (!branches.isEmpty()) {
                List<ComboItem> branchItems = new ArrayList<>(16);
                for (String branch : branches) {
                    branchItems.add(new ComboItem(new LocaleString(branch), branch));
                }
                ComboEdit comboEdit = this.getView().getControl("gitbranch");
                comboEdit.setComboItems(branchItems);
            }
        } catch (Exception e) {
            // The failure is shown as a notification instead of being thrown. Callers decide what
            // to do from the returned list.
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("\u83b7\u53d6Git\u8fdc\u7a0b\u5206\u652f\u5931\u8d25: %s", "GitLoginFormPlugin_9", "sys-ricc-platform",
                            new Object[0]),
                    e.getMessage()));
        }
        return branches;
    }

}

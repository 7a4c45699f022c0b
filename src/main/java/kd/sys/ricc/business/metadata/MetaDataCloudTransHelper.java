/*
 * Shows the current user's git account and branch in a form's "account" and "branch" labels. It
 * reads an encoded user name from the page cache under a per-user key and uses it to look up a
 * shared distributed cache entry. When that entry exists, the labels show the decoded name and the
 * stored branch; otherwise both labels are emptied.
 */
package kd.sys.ricc.business.metadata;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.instance.Instance;
import kd.sys.ricc.common.util.StringUtils;

/**
 * cloud trans helper
 */
public class MetaDataCloudTransHelper {

    public static void initGitInfo(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        long currUserId = RequestContext.get().getCurrUserId();
        String key = "ricc_gitmsg_" + currUserId;
        String encryptUserName = pageCache.get(key);
        Label accountLabel = view.getControl("account");
        Label branchLabel = view.getControl("branch");
        if (StringUtils.isNotEmpty(encryptUserName)) {
            // The key combines cluster name, tenant account id and the still-encoded user name, so
            // entries are separated per cluster and account.
            String distributeKey = Instance.getClusterName() + "." + RequestContext.get().getAccountId() + ".git." + encryptUserName;
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ricc_git_userInfo", new DistributeCacheHAPolicy());
            // Both labels are hidden when the distributed entry is missing, not only cleared.
            view.setVisible(cache.contains(distributeKey), new String[]{"account", "branch"});
            if (cache.contains(distributeKey)) {
                String gitBranch = (String) cache.get(distributeKey, "gitbranch");
                // The name stays encoded in the cache key and is decoded only for display.
                String userName = Encrypters.decode(encryptUserName);
                accountLabel.setText(userName);
                branchLabel.setText(gitBranch);
            } else {
                accountLabel.setText("");
                branchLabel.setText("");
            }
        } else {
            // With no cached name, visibility is left unchanged and only the text is cleared.
            accountLabel.setText("");
            branchLabel.setText("");
        }
    }
}

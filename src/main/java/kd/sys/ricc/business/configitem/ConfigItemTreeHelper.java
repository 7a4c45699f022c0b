/*
 * Computes the config-tree node numbers that should be hidden. It starts by merging several
 * sources into one set: the cloud and app blacklists, the T_META_BIZAPP numbers with deploy status
 * '1', and the disabled apps and clouds resolved from their ids. It then loads all ricc_configtree
 * nodes ordered by level and marks as hidden any node whose parent is already hidden, so the
 * hiding passes down the tree in a single pass. Numbers are matched case-insensitively through
 * lower-cased keys, but the returned values keep their original casing.
 */
package kd.sys.ricc.business.configitem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

public class ConfigItemTreeHelper {
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String LEVEL = "level";
    private static final String PARENT = "parent";
    private static final String RICC_CONFIGTREE = "ricc_configtree";

    /**
     * The class has only static methods, so it is never instantiated.
     */
    private ConfigItemTreeHelper() {
    }


    /**
     * Returns the numbers of the config tree nodes that are not visible.
     *
     * @return Collection<String>
     */
    public static Collection<String> getInvisibleTreeNumbers() {
        // cloud and app blacklists
        Map<String, String> blackCloud = RunModeServiceHelper.getCloudBlacklist();
        // Only the values of the blacklist maps are used; their keys are ignored.
        Map<String, String> blackApp = RunModeServiceHelper.getAppBlacklist();
        Set<String> invisibleApps = new HashSet<>(blackApp.values());
        Set<String> invisibleClouds = new HashSet<>(blackCloud.values());

        // invisible and disabled apps
        invisibleApps.addAll(findInvisibleAndDisabledApps());

        // disabled clouds and apps, resolved from their ids
        Set<String> disabledAppNumbers = getDisabledNumbersById("bos_devportal_bizapp", ManageServiceHelper.getDisabledAppIds());
        Set<String> disabledCloudNumbers = getDisabledNumbersById("bos_devportal_bizcloud", ManageServiceHelper.getDisabledCloudIds());

        invisibleApps.addAll(disabledAppNumbers);
        // Cloud numbers and app numbers share one set, because tree node numbers are compared
        // against both.
        invisibleApps.addAll(disabledCloudNumbers);
        invisibleApps.addAll(invisibleClouds);

        // walk all config tree nodes by level; a node whose parent is invisible becomes invisible too
        HashMap<String, String> invisibleMap = new HashMap<>(invisibleApps.size());
        // Keys are lower-cased for matching while values keep the original casing. When two
        // numbers differ only in case, the one put last wins.
        invisibleApps.forEach(s -> invisibleMap.put(s.toLowerCase(), s));
        // Ordering by level puts each parent ahead of its children when the parent has the lower
        // level. For example, if app "FI" is hidden, its child "fi01" is added, and a grandchild
        // of "fi01" is added later in the same loop.
        DynamicObject[] configItemTrees = BusinessDataServiceHelper.load(RICC_CONFIGTREE, "id,name,parent,number,level,ispreset", new QFilter[0], LEVEL);
        for (DynamicObject tree : configItemTrees) {
            DynamicObject parent = tree.getDynamicObject(PARENT);
            // root nodes have no parent
            if (parent != null) {
                String parentTreeNumber = parent.getString(NUMBER);
                if (invisibleMap.containsKey(parentTreeNumber.toLowerCase())) {
                    String treeNumber = tree.getString(NUMBER);
                    invisibleMap.put(treeNumber.toLowerCase(), treeNumber);
                }
            }
            // Re-putting an existing key replaces the stored casing with this node's own. For
            // example, a set entry "FI" matched by a node numbered "fi" is returned as "fi".
            String treeNumber = tree.getString(NUMBER);
            if (invisibleMap.containsKey(treeNumber.toLowerCase())) {
                invisibleMap.put(treeNumber.toLowerCase(),treeNumber);
            }
        }

        // Returns the map's values view rather than a separate copy.
        return invisibleMap.values();
    }



    /**
     * When ids is null or empty, an empty set is returned without querying entityNumber.
     */
    private static Set<String> getDisabledNumbersById(String entityNumber, Set<String> ids) {
        if (ids != null && !ids.isEmpty()) {
            Set<String> disabledAppNumbers = new HashSet<>(ids.size());
            DynamicObjectCollection disableObjs = QueryServiceHelper.query(entityNumber, NUMBER, new QFilter(ID, "in", ids).toArray());
            for (DynamicObject dyo : disableObjs) {
                disabledAppNumbers.add(dyo.getString(NUMBER));
            }
            return disabledAppNumbers;
        } else {
            return new HashSet<>();
        }
    }

    /**
     * Runs raw SQL on the meta route and keeps the FNUMBER of every row whose FDEPLOYSTATUS is
     * '1'. The set removes duplicate numbers before the copy into a list.
     */
    private static List<String> findInvisibleAndDisabledApps() {
        String sql = "SELECT FNUMBER FROM T_META_BIZAPP WHERE FDEPLOYSTATUS = '1' ";
        Set<String> idSet = DB.query(DBRoute.meta, sql, rs -> {
            Set<String> numbers = new HashSet<>(16);
            while (rs.next()) {
                String number = rs.getString(1);
                numbers.add(number);
            }
            return numbers;
        });
        return new ArrayList<>(idSet);
    }

}

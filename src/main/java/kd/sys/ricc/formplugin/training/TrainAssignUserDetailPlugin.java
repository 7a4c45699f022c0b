/*
 * Fills the entry grid with every user assigned to a course assignment, either directly as a
 * trainee or through one of its roles. Role members come from the role-to-user map in
 * TrainCourseUtils. The two sources are merged into one row per user in ascending id order. Each
 * row records how the user was assigned and through which roles.
 */
package kd.sys.ricc.formplugin.training;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.training.CommonMethod;
import kd.sys.ricc.business.training.TrainCourseUtils;

public class TrainAssignUserDetailPlugin extends AbstractFormPlugin implements CommonMethod {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadDetailData();
    }

    private void loadDetailData() {
        Long assignId = (Long) getCustomFormParam("assignId");
        DynamicObject assign = BusinessDataServiceHelper.loadSingleFromCache(assignId, "ricc_courseassign", "trainee, role");
        // With no assignment for the id passed in "assignId", the grid stays empty.
        if (assign == null) {
            return;
        }
        DynamicObjectCollection trainees = assign.getDynamicObjectCollection("trainee");
        Set<Long> assignUserSet = trainees.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
        DynamicObjectCollection roles = assign.getDynamicObjectCollection("role");
        List<String> roleIds = roles.stream().map(e -> e.getString("fbasedataid_id")).collect(Collectors.toList());
        Map<String, Set<Long>> roleUserMap = TrainCourseUtils.getRoleUserMap();
        // Inverts role to users into user to roles, so a user in several assigned roles collects
        // each of those role ids.
        Map<Long, List<String>> assignRoleUserMap = new HashMap<>(16);
        roleIds.forEach(roleId -> {
            // A role missing from the map adds no users.
            Set<Long> userIds = roleUserMap.getOrDefault(roleId, new HashSet<>(16));
            userIds.forEach(userId -> {
                List<String> roleList = assignRoleUserMap.computeIfAbsent(userId, k -> new ArrayList<>(16));
                roleList.add(roleId);
            });
        });
        List<Long> userIds = new ArrayList<>(assignUserSet);
        userIds.addAll(assignRoleUserMap.keySet());
        // A user who is both a trainee and a role member appears once.
        userIds = userIds.stream().distinct().sorted(Comparator.comparingLong(Long::longValue)).collect(Collectors.toList());
        for (Long userId : userIds) {
            int newEntryRow = getModel().createNewEntryRow("entryentity");
            getModel().setValue("trainee", userId, newEntryRow);
            // leading and trailing empty items wrap the assign types in commas
            List<String> assignTypes = new ArrayList<>(16);
            // For example, a user who is a trainee and a role member gets ",user,role,", a role
            // member alone gets ",role,", and a trainee alone gets ",user,".
            assignTypes.add("");
            if (assignUserSet.contains(userId)) {
                assignTypes.add("user");
            }
            if (assignRoleUserMap.containsKey(userId)) {
                assignTypes.add("role");
            }
            assignTypes.add("");
            getModel().setValue("assigntype", String.join(",", assignTypes), newEntryRow);
            List<String> roleList = assignRoleUserMap.get(userId);
            // Users assigned only as trainees have no role list, so their role cell is left unset.
            if (roleList != null && roleList.size() != 0) {
                getModel().setValue("role", roleList.toArray(), newEntryRow);
            }
        }
    }

}

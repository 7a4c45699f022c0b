/*
 * Reads and writes role-to-user assignment rows of T_RICC_ASSIGN_ROLE in the sys database, always
 * limited to FID = 0. getRoleUserMap turns each row's FUSERSTR JSON array into a user ID set keyed
 * by role ID. saveRoleUserMap writes the chosen roles back by batch update, then inserts rows for
 * roles the update did not reach.
 */
package kd.sys.ricc.business.training;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class TrainRoleUserUtils {
    /**
     * 返回role-user配置数据，key：角色ID，value：拥有对应角色的用户ID列表
     */
    static Map<String,Set<Long>> getRoleUserMap(){
        Map<String,Set<Long>> roleUserMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT FBASEDATAID,FUSERSTR FROM T_RICC_ASSIGN_ROLE WHERE FID = 0");
        try (DataSet ds = DB.queryDataSet("queryAssignRole", DBRoute.of("sys"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String roleId = row.getString("FBASEDATAID");
                String userStr = row.getString("FUSERSTR");
                // Rows with a null or empty user string get no map entry, so callers see a missing
                // key instead of an empty set.
                if(StringUtils.isNotEmpty(userStr)){
                    // If two rows share a role ID, the later row's set replaces the earlier one.
                    roleUserMap.put(roleId, JSON.parseObject(userStr,new TypeReference<Set<Long>>(){}));
                }
            }
        }
        return roleUserMap;
    }

    /**
     * 更新或插入到T_RICC_ASSIGN_ROLE表
     *
     * @param toSaveRoles 需要保存的role
     * @param roleUserMap 角色与用户ID的映射
     */
    public static void saveRoleUserMap(List<String> toSaveRoles,Map<String,Set<Long>> roleUserMap){
        if( CollectionUtils.isEmpty(toSaveRoles)){
            return;
        }
        String sql = "UPDATE T_RICC_ASSIGN_ROLE SET FUSERSTR = ? WHERE FID = 0 AND FBASEDATAID = ?";
        List<Object[]> params=new ArrayList<>(16);
        toSaveRoles.forEach(roleId->{
            Set<Long> userIds = roleUserMap.get(roleId);
            params.add(new Object[]{JSON.toJSONString(userIds),roleId});
        });
        int[] result =DB.executeBatch(DBRoute.of("sys"),sql,params);
        // 把没有更新成功的进行插入
        List<Object[]> insertParams=new ArrayList<>(16);
        // The loop treats result[i] as the count for params.get(i); e.g. roles [A, B] with counts
        // [1, 0] lead to one insert, for B.
        for (int i = 0; i < result.length; i++) {
            int count = result[i];
            if(count == 0 && i < params.size()){
                Object[] param = params.get(i);
                // The row is reordered to {new global ID, role ID, user JSON} to fit the insert
                // placeholders, with FID fixed to 0 in the SQL.
                insertParams.add(new Object[]{DB.genGlobalLongId(),param[1],param[0]});
            }
        }
        if(insertParams.size()!=0){
            // 更新数量为0，则说明原来的role可能还未创建
            sql = "INSERT INTO T_RICC_ASSIGN_ROLE(FPKID,FID,FBASEDATAID,FUSERSTR) VALUES (?,0,?,?)";
            DB.executeBatch(DBRoute.of("sys"),sql,insertParams);
        }
    }
}

package kd.sys.ricc.business.dataref;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BaseDataCheckRefrenceBusiness {
  private static final Log log = LogFactory.getLog(BaseDataCheckRefrenceBusiness.class);
  private static final String ENTITY_BD_IGNORE_REF_CHECK = "bd_ignorerefcheck";
  private static final String SQL_READSAMETABLEOBJECTTYPES = 
    "select fid from t_meta_mainentityinfo where ftablename = ? and fpkfieldname = ?  ";
  private static final String SQL_READOBJECTTYPEREF = 
    "select t1.FObjectTypeId, t1.FTableName, t1.FFieldName, t3.FDBRoute, t4.ftablename as fmaintable, t1.fassttypeid, t1.FSqlLoadIdByTime  from t_meta_objecttyperef t1 inner join t_meta_entitydesign t2 on (t1.FObjectTypeId = t2.FNumber) left join t_meta_bizapp t3 on (t2.fbizappid = t3.fid) left join t_meta_mainentityinfo t4 on (t1.FObjectTypeId = t4.fid) ";
  private static final String SQL_READFLEXTYPEREF = 
    "select t0.fformid, t1.fflexfield, t1.fassistanttype from t_bas_flex t0 inner join t_bas_flex_property t1 on (t0.fid = t1.fid) where t1.fvaluesource in (%s) ";
  private static Set<String> ignoreRefEntityIds = new HashSet();
  private static Set<String> asstTypeIds = new HashSet(1);
  
  public static Set<String> getAsstTypeIds()  {
    return asstTypeIds; }
  
  public static Set<String> getIgnoreRefEntityIds()  {
    return ignoreRefEntityIds; }
  
  public static List<BaseDataRefenceKey> getAllRefKeys(BasedataEntityType baseEntityType)  {
    List<BaseDataRefenceKey> list = new ArrayList();
    List<String> bdEntityNumbers = loadSameTableObjectTypes(baseEntityType);
    if (bdEntityNumbers.isEmpty()) {
      return list;
    }
    
    Set<String> ignoreRefs = loadIgnoreRefCheckSetting(baseEntityType, new HashSet(bdEntityNumbers)); 
    
    if (ignoreRefEntityIds == null) {
      ignoreRefEntityIds = new HashSet();
    }
    ignoreRefEntityIds.addAll(ignoreRefs);
    
    list.addAll(loadObjectTypeRefs(baseEntityType, bdEntityNumbers));
    list.addAll(loadFlexTypeRefs(baseEntityType, bdEntityNumbers));
    
    return list;
  }
  
  private static List<String> loadSameTableObjectTypes(BasedataEntityType baseEntityType)
  {
    if ((StringUtils.isBlank(baseEntityType.getAlias())) || (baseEntityType.getPrimaryKey() == null) || (StringUtils.isBlank(baseEntityType.getPrimaryKey().getAlias()))) {
      return new ArrayList();
    }
    
    SqlParameter[] selectParams = new SqlParameter[2];
    selectParams[0] = new SqlParameter("FTableName", 12, String.valueOf(baseEntityType.getAlias().toLowerCase()));
    selectParams[1] = new SqlParameter("FPkFieldName", 12, String.valueOf(baseEntityType.getPrimaryKey().getAlias().toLowerCase()));
    
    List<String> list = (List)DB.query(DBRoute.meta, "select fid from t_meta_mainentityinfo where ftablename = ? and fpkfieldname = ?  ", selectParams, new ResultSetHandler<List<String>>()
    {
      public List<String> handle(ResultSet rs) throws SQLException {
        List<String> entityNumbers = new ArrayList(16);
        while (rs.next()) {
          entityNumbers.add(rs.getString("FId"));
        }
        return entityNumbers;
      }
    });
    return list;
  }
  
  private static List<BaseDataRefenceKey> loadObjectTypeRefs(final BasedataEntityType baseEntityType, List<String> refBDTypeNames)
  {
    List<String> strParams = new ArrayList(16);
    
    SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
    
    for (int i = 0; i < refBDTypeNames.size(); i++) {
      selectParams[i] = new SqlParameter("FRefObjectTypeId" + String.valueOf(i), 12, refBDTypeNames.get(i));
      strParams.add("?");
    }
    
    String sql = SQL_READOBJECTTYPEREF;
    if (strParams.size() == 1) {
      sql = sql + "where t1.FRefObjectTypeId = ? ";
    } else {
      sql = sql + "where t1.FRefObjectTypeId in (%s)";
      sql = String.format(sql, 
        new Object[] { StringUtils.join(strParams.toArray(), ",") });
    }
    List<BaseDataRefenceKey> bdrList = (List)DB.query(DBRoute.meta, sql, selectParams, new ResultSetHandler<List<BaseDataRefenceKey>>()
    {
      public List<BaseDataRefenceKey> handle(ResultSet rs) throws SQLException {
        List<BaseDataRefenceKey> refs = new ArrayList();
        
        while (rs.next()) {
          String tableName = rs.getString("FTableName");
          String refAsstType = rs.getString("FAsstTypeId");
          if ((!BaseDataCheckRefrenceBusiness.getAsstTypeIds().isEmpty()) && 
            (StringUtils.isNotBlank(refAsstType)) && (!BaseDataCheckRefrenceBusiness.getAsstTypeIds().contains(refAsstType)))
          {
            continue;
          }
          
          String objectTypeId = rs.getString("FObjectTypeId");
          if ((BaseDataCheckRefrenceBusiness.getIgnoreRefEntityIds().contains(objectTypeId)) || 
            (!StringUtils.isNotBlank(tableName))) {
            continue;
          }
          BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
          ref.setRefDBRouteKey(rs.getString("FDBRoute"));
          ref.setRefEntityKey(rs.getString("FObjectTypeId"));
          ref.setRefMainTable(rs.getString("FMainTable"));
          ref.setRefTable(tableName);
          ref.setRefCol(rs.getString("FFieldName"));
          ref.setSqlLoadIdByTime(rs.getString("FSqlLoadIdByTime"));
          refs.add(ref);
        }
        return refs;
      }
    });
    return bdrList;
  }
  
  private static Set<String> loadIgnoreRefCheckSetting(BasedataEntityType baseEntityType, Set<String> refBDTypeNames)
  {
    Set<String> ignoreRefs = new HashSet(0);
    QFilter[] qFilters = { new QFilter("enable", "=", "1") };
    ORM orm = ORM.create();
    try {
      DataSet dataSet = orm.queryDataSet(BaseDataCheckRefrenceBusiness.class.getSimpleName() + ".loadIgnoreRefCheckSetting", 
        "bd_ignorerefcheck", 
        "id, entitynumber, ignoreall, baseentitynumber", 
        qFilters);Throwable primaryError = null;
        try {
          while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String refEntity = row.getString("entitynumber");
            Boolean ignoreall = row.getBoolean("ignoreall");
            String baseEntity = row.getString("baseentitynumber");
            
            if (ignoreall.booleanValue()) {
              ignoreRefs.add(refEntity);
            }
            else if (refBDTypeNames.contains(baseEntity)) {
              ignoreRefs.add(refEntity);
            }
          }
        } catch (Throwable readError) {
          primaryError = readError;throw readError;
        }
        finally {
          if (dataSet != null) if (primaryError != null) try { dataSet.close();
              } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else dataSet.close();
        }
    } catch (Throwable exp) {
      log.error(exp);
    }
    return ignoreRefs;
  }
  
  private static List<BaseDataRefenceKey> loadFlexTypeRefs(final BasedataEntityType baseEntityType, List<String> refBDTypeNames) {
    List<String> strParams = new ArrayList(16);
    
    SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
    
    for (int i = 0; i < refBDTypeNames.size(); i++) {
      selectParams[i] = new SqlParameter("FValueSource" + String.valueOf(i), 12, refBDTypeNames.get(i));
      strParams.add("?");
    }
    
    String sql = String.format(SQL_READFLEXTYPEREF, 
      new Object[] { StringUtils.join(strParams.toArray(), ",") });
    try
    {
      List<BaseDataRefenceKey> bdrList = (List)DB.query(DBRoute.basedata, sql, selectParams, new ResultSetHandler<List<BaseDataRefenceKey>>()
      {
        public List<BaseDataRefenceKey> handle(ResultSet rs) throws SQLException {
          List<BaseDataRefenceKey> refs = new ArrayList();
          
          while (rs.next()) {
            String refAsstType = rs.getString("fassistanttype");
            if ((!BaseDataCheckRefrenceBusiness.getAsstTypeIds().isEmpty()) && 
              (StringUtils.isNotBlank(refAsstType)) && (!BaseDataCheckRefrenceBusiness.getAsstTypeIds().contains(refAsstType)))
            {
              continue;
            }
            
            BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
            ref.setRefEntityKey(rs.getString("fformid"));
            ref.setRefCol("FValue");
            ref.setRefFlexProperty(true);
            ref.setRefFlexField(rs.getString("FFlexField"));
            if (StringUtils.isNotBlank(ref.getRefFlexField())) {
              refs.add(ref);
            }
          }
          return refs;
        }
      });
      String[] ids = new String[bdrList.size()];
      int i = 0;
      for (BaseDataRefenceKey baseDataRefenceKey : bdrList) {
        ids[(i++)] = baseDataRefenceKey.getRefEntityKey();
      }
      
      String inStr = StringUtils.join(ids, "','");
      String sql1 = String.format("select fid, ftablename from t_meta_mainentityinfo where fid in ('%s')", new Object[] { inStr });
      
      Map<String, String> refs = (Map)DB.query(DBRoute.meta, sql1, new ResultSetHandler<Map<String, String>>()
      {
        public Map<String, String> handle(ResultSet rs) throws SQLException {
          Map<String, String> refs = new HashMap(16);
          while (rs.next()) {
            refs.put(rs.getString(1), rs.getString(2));
          }
          return refs;
        }
      });
      for (BaseDataRefenceKey ref : bdrList) {
        String tab = refs.get(ref.getRefEntityKey());
        ref.setRefTable(tab + "_bd");
      }
      return bdrList;
    }
    catch (Exception exp) {}
    
    return new ArrayList(0);
  }
}

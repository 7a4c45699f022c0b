// Stand-in for the Kingdee platform's upgrade service: the hooks an app's upgrade runs before and after its SQL scripts.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    /** before the version's scripts; a service without this hook has nothing to do (null) */
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    /** after the version's scripts; a service without this hook has nothing to do (null) */
    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }
}

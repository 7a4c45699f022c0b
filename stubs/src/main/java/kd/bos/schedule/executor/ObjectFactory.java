// Stand-in for the Kingdee platform's schedule object factory: hands out the task DAO.
package kd.bos.schedule.executor;

public class ObjectFactory {

    private final TaskDao taskDao = new TaskDao();

    public TaskDao getTaskDao() {
        return taskDao;
    }
}

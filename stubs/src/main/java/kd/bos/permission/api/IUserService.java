// Stand-in for the Kingdee platform's user service of a view, handed to filter builders.
package kd.bos.permission.api;

public interface IUserService {
}

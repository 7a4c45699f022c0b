// Stand-in for the Kingdee platform's user service (the view's user service implements it too).
package kd.bos.service;

public interface IUserService extends kd.bos.permission.api.IUserService {
}

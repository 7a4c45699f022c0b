// Stand-in for the Kingdee platform's administrator types.
package kd.bos.permission.model;

public enum AdminType {
    Administrator
}

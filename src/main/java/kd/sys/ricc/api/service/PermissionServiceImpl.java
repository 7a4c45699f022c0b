/*
 * Exposes two PermissionUtil operations: the controlled application list, and adding a user by
 * number to a forbid role.
 */
package kd.sys.ricc.api.service;

import java.util.List;
import java.util.Map;

import kd.sys.ricc.common.util.PermissionUtil;

/**
 * Permission Service Implement
 * 
 */
public class PermissionServiceImpl {

	public Map<String, Map<String, List<String>>> getImpleConfigBlack() {
		return PermissionUtil.getControlledAppList();
	}

	public String addUserToForbidRole(String number) {
		return PermissionUtil.addUserToForbidRole(number);
	}
}

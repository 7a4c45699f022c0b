/*
 * Runs form actions on a server-side page through the FormService of an app, and reads page ids
 * back out of the JSON such calls return. openFormView registers a form configuration, sends a
 * loadData action to that page and returns its page id. findPageId parses a response of nested
 * lists and maps and searches it depth first for the first showForm or activate action. Callers
 * such as ConfigCheckItemUtil use batchInvokeAction to drive list pages.
 */
package kd.sys.ricc.business.configitem.check.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.FormConfigFactory;

public class FormViewUtil {

	private FormViewUtil() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * 指定参数调用表单后端方法
	 * 
	 * @param appId
	 * @param pageId
	 * @param params
	 * @return
	 */
	public static String batchInvokeAction(String appId, String pageId, String params) {
		// The "[]" default is returned only when a timer call fails and its exception is
		// swallowed.
		String result = "[]";
		try {
			result = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "FormService", "batchInvokeAction",
					new Object[] { pageId, params });
		} catch (Exception e) {
			// 定时器触发的调用失败时忽略异常
			if (params == null || !params.startsWith("[{\"key\":\"\",\"methodName\":\"timerElapsed\"")) {
				throw e;
			}
		}
		return result;
	}

	/**
	 * open表单并返回表单id
	 * 
	 * @param parameter
	 * @return
	 */
	public static String openFormView(FormShowParameter parameter) {
		// The configuration is registered before the loadData call that targets the same page id.
		FormConfigFactory.createConfig(parameter);
		String loadData = "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]";
		batchInvokeAction("ricc", parameter.getPageId(), loadData);
		return parameter.getPageId();
	}

	/**
	 * 从回调参数中找到打开页面的pageId
	 * 
	 * @param callBackArg
	 * @return
	 */
	public static String findPageId(String callBackArg) {
		List<Map<Object, ArrayList<Object>>> results = (List<Map<Object, ArrayList<Object>>>) SerializationUtils
				.fromJsonString(callBackArg, List.class);
		return findPageIdInList(results);
	}

	private static String findPageIdInMap(@SuppressWarnings("rawtypes") Map map) {
		// A map holding both "a" and "p" keys is read as an action entry. For showForm or activate
		// it returns the pageId of the first element in "p", even if that pageId is null.
		if (map.containsKey("a") && map.containsKey("p")) {
			String action = (String) map.get("a");
			if ("showForm".equals(action) || "activate".equals(action)) {
				@SuppressWarnings("rawtypes")
				List paramList = (List) map.get("p");
				// The loop returns on its first item. An empty "p" list falls through to the
				// search of the map's values below.
				for (Object item : paramList) {
					String pageId = (String) ((Map) item).get("pageId");
					return pageId;
				}
			}
		}
		// Every list-valued entry is searched recursively, and the first non-null page id wins in
		// the map's iteration order.
		for (Object v : map.values()) {
			if (v instanceof List) {
				String pageId = findPageIdInList((List) v);
				if (pageId != null) {
					return pageId;
				}
			}
		}
		return null;
	}

	/**
	 * Works together with findPageIdInMap. Elements that are not maps are skipped, and null means
	 * nothing was found.
	 */
	private static String findPageIdInList(@SuppressWarnings("rawtypes") List list) {
		for (Object o : list) {
			if (o instanceof Map) {
				String pageId = findPageIdInMap((Map) o);
				if (pageId != null) {
					return pageId;
				}
			}
		}
		return null;
	}

}

/*
 * Guards a training action behind two prerequisites, a filled-in environment config (secret and
 * environment id) and a bound cloud account, and opens a modal form when one is missing. The
 * implementer's getExecMap supplies the follow-up action for each execKey. That key travels inside
 * the close-callback action id ("SaveCheck#key" or "CloudBinding#key"), and dealClosedCallBack
 * splits it to re-check the result and resume the action. The interface also pushes data to a
 * front-end custom control and opens the learning-detail list in a new tab.
 */
package kd.sys.ricc.business.training;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.util.Pair;
import kd.sys.ricc.common.entity.InvokeParam;

/**
 * 授课服务相关的公共方法
 *
 */
public interface TrainCommonMethod extends CommonMethod {

	/**
	 * 按执行标识获取对应的后续处理
	 */
	Map<String, Supplier<String>> getExecMap();

	/**
	 * 校验环境配置表单是否填写，如果没填写，则跳转到填写界面；如果填写了，则直接进行下一步
	 */
	default void invokeSaveCheck(IFormPlugin plugin, String execKey) {
		// getEnvConfig yields empty strings when the config row is absent or decryption fails, so
		// these two checks cover both cases.
		Pair<String, String> envConfigPair = TrainConfigUtils.getEnvConfig();
		if (StringUtils.isEmpty(envConfigPair.getKey()) || StringUtils.isEmpty(envConfigPair.getValue())) {
			showSaveCheckPage(plugin, execKey);
		} else {
			// An execKey with no entry does nothing, and the string the supplier returns is
			// discarded.
			Supplier<String> exec = getExecMap().get(execKey);
			if (exec != null) {
				exec.get();
			}
		}
	}

	// 跳转到环境配置界面
	default void showSaveCheckPage(IFormPlugin plugin, String execKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ricc_consumerconfig");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// dealClosedCallBack parses this action id; an execKey that itself contains '#' splits
		// into more than two parts and is treated as a failure.
		showParameter.setCloseCallBack(new CloseCallBack(plugin, "SaveCheck#" + execKey));
		getView().showForm(showParameter);
	}

	/**
	 * 校验云账号是否绑定，如果未绑定，则跳转到绑定界面；如果已绑定，则直接进行下一步
	 */
	default void invokeCloudCheck(IFormPlugin plugin, String execKey) {
		String kdCloudUId = KdCloudUtils.getCurKdCloudUId();
		if (StringUtils.isEmpty(kdCloudUId)) {
			showCloudBindingPage(plugin, execKey);
		} else {
			Supplier<String> exec = getExecMap().get(execKey);
			if (exec != null) {
				exec.get();
			}
		}
	}

	// 跳转到云账号绑定界面
	default void showCloudBindingPage(IFormPlugin plugin, String execKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_account_binding");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Same "prefix#execKey" format as the config page, with the prefix telling checkIsFail
		// which check to repeat.
		showParameter.setCloseCallBack(new CloseCallBack(plugin, "CloudBinding#" + execKey));
		getView().showForm(showParameter);
	}

	/**
	 * 监听从配置界面处理完成之后返回的内容
	 */
	default void dealClosedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		Object retData = event.getReturnData();
		// For example "CloudBinding#start" gives ["CloudBinding", "start"]; if binding now
		// succeeds, execMap.get("start") runs.
		String[] split = actionId.split("#");
		if (split.length != 2 || checkIsFail(split, retData)) {
			dealFailClosedBack(actionId);
		} else {
			Map<String, Supplier<String>> execMap = getExecMap();
			Supplier<String> exec = execMap.get(split[1]);
			if (exec != null) {
				exec.get();
			}
		}
	}

	/**
	 * The config form reports success only by returning the string "success", while the binding
	 * form's return data is ignored and the binding is re-read instead; any other prefix counts as
	 * failure.
	 */
	default boolean checkIsFail(String[] actionStrArray, Object retData) {
		if ("SaveCheck".equals(actionStrArray[0])) {
			return !"success".equals(retData);
		} else if ("CloudBinding".equals(actionStrArray[0])) {
			String kdCloudUId = KdCloudUtils.getCurKdCloudUId();
			return StringUtils.isEmpty(kdCloudUId);
		} else {
			return true;
		}
	}

	/**
	 * 从配置界面处理完成用不成功的时候，对异常的处理
	 */
	default void dealFailClosedBack(String actionId) {

	}

	/**
	 * 调用前端函数
	 */
	default void invokeFrontMethod(String controlKey, String frontMethod, Object dataObj, String callbackEndMethod) {
		InvokeParam invokeParam = new InvokeParam();
		// Each call gets a fresh uuid string from TrainCourseUtils.
		invokeParam.setUuidString(TrainCourseUtils.getUuidIdWithDataString());
		invokeParam.setFrontMethod(frontMethod);
		// A null dataObj or empty callbackEndMethod leaves that field unset on the parameter.
		if (dataObj != null) {
			invokeParam.setDataObject(dataObj);
		}
		if (StringUtils.isNotEmpty(callbackEndMethod)) {
			invokeParam.setCallbackEndMethod(callbackEndMethod);
		}
		updateFrontData(controlKey, invokeParam);
	}

	/**
	 * 传递数据到前端
	 */
	default void updateFrontData(String controlKey, Object frontData) {
		IFormView view = getView();
		// Without a view the data is dropped quietly.
		if (view == null) {
			return;
		}
		CustomControl customControl = view.getControl(controlKey);
		customControl.setData(frontData);
	}

	/**
	 * 查看学习详情
	 */
	default void viewLearningDetails(Long userId, String type) {
		// A single user is wrapped in a one-element list so both overloads share one path.
		viewLearningDetails(Collections.singletonList(userId), type);
	}

	default void viewLearningDetails(List<Long> userIds, String type) {
		IFormView view = getView();
		if (view == null) {
			return;
		}
		// The permission check on the learning-record entity runs before any list parameter is
		// built.
		checkPermission("ricc_learningrecord", "learndetail");
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("ricc_learningdetail");
		showParameter.setFormId("bos_list");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Marks the list as already permitted, relying on the check above.
		showParameter.setHasRight(true);
		// User ids are passed as a JSON array string, e.g. [1001,1002], together with the type as
		// custom params.
		showParameter.setCustomParam("user", JSON.toJSONString(userIds));
		showParameter.setCustomParam("type", type);
		getView().showForm(showParameter);
	}

}

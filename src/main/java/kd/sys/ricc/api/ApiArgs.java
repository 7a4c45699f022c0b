/*
 * Carries the state of one web API service call: source records, a cancel flag, a log buffer, data
 * to return, the incoming parameters and the ApiResult. The constructor marks the result
 * successful up front, so a call that never touches it reports success. Each setter returns this,
 * so calls can be chained.
 */
package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/**
 * 迁移和发布的参数封装类
 */
public class ApiArgs {

	/**
	 * 源数据
	 */
	private DynamicObject[] datas;

	/**
	 * 取消迁移标志
	 */
	private boolean isCancel = false;

	/**
	 * 日志信息
	 */
	private StringBuilder msg;

	/**
	 * 需返回的值
	 */
	private Map<String, Object> returnData;

	/**
	 * 传入的参数值
	 */
	private Map<String, Object> param;

	/**
	 * API处理结果
	 */
	private ApiResult result = new ApiResult();

	public ApiResult getResult() {
		return result;
	}

	public void setResult(ApiResult result) {
		this.result = result;
	}

	public ApiArgs() {
		result.setSuccess(true);
	}

	public DynamicObject[] getDatas() {
		return datas;
	}

	public ApiArgs setDatas(DynamicObject[] dynamicObjects) {
		this.datas = dynamicObjects;
		return this;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public ApiArgs setCancel(boolean isCancel) {
		this.isCancel = isCancel;
		return this;
	}

	public StringBuilder getMsg() {
		return msg;
	}

	public ApiArgs setMsg(StringBuilder msg) {
		this.msg = msg;
		return this;
	}

	public Map<String, Object> getReturnData() {
		return returnData;
	}

	public ApiArgs setReturnData(Map<String, Object> data) {
		this.returnData = data;
		return this;
	}

	public Map<String, Object> getParam() {
		return param;
	}

	public ApiArgs setParam(Map<String, Object> param) {
		this.param = param;
		return this;
	}

	/**
	 * Merges into the held map in place, with later keys overwriting earlier ones. When no map is
	 * held yet, the given map itself is stored, so later merges write into the caller's map.
	 */
	public ApiArgs addParam(Map<String, Object> param) {
		if (this.param != null) {
			this.param.putAll(param);
		} else {
			this.param = param;
		}
		return this;
	}
}

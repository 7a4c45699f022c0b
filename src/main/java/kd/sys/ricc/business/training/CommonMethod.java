/*
 * Adds default methods to form plugins, built only on the getView() each plugin supplies: reading
 * custom open parameters, keeping values as JSON in the page cache, and checking page permission.
 * putCache writes JSON text that getCache later parses back into the type the caller asks for.
 */
package kd.sys.ricc.business.training;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sys.ricc.common.util.PermissionUtil;

/**
 * 表单插件的公共方法：自定义参数、页面缓存、权限校验
 *
 */
public interface CommonMethod {

	/**
	 * 当前视图（由表单插件提供）
	 */
	IFormView getView();

	/**
	 * 获取页面打开时传入的自定义参数
	 */
	default Object getCustomFormParam(String key) {
		return getView().getFormShowParameter().getCustomParam(key);
	}

	/**
	 * 以JSON形式放入页面缓存，其他页面可按键直接读取
	 */
	default void putCache(String key, Object value) {
		IPageCache pageCache = getView().getPageCache();
		// Stored as JSON text under the key, replacing any earlier value for that key.
		pageCache.put(key, SerializationUtils.toJsonString(value));
	}

	/**
	 * 从页面缓存中读取并转换为指定类型，不存在时返回null
	 */
	default <T> T getCache(String key, Class<T> type) {
		String json = getView().getPageCache().get(key);
		// A missing key returns null at once, without trying to parse anything.
		if (json == null) {
			return null;
		}
		return SerializationUtils.fromJsonString(json, type);
	}

	/**
	 * 从页面缓存中读取，不存在时取默认值
	 */
	default <T> T getCache(String key, Class<T> type, Supplier<T> defaultValue) {
		T value = getCache(key, type);
		// The supplier runs only when the cached value is missing or parses to null, and its
		// result is not written back to the cache.
		return value == null ? defaultValue.get() : value;
	}

	/**
	 * 校验当前用户是否有页面的操作权限，没有权限时中止当前操作
	 */
	default void checkPermission(String formId, String opKey) {
		// A failed check throws, which ends the current operation and shows the localized message
		// to the user.
		if (!PermissionUtil.checkPagePermission(formId, opKey)) {
			throw new KDBizException(ResManager.loadKDString("您没有该操作的权限，请联系管理员。", "CommonMethod_0",
					"sys-ricc-platform", new Object[0]));
		}
	}
}

package kd.sys.ricc.api;

import java.util.Map;

/**
 * 数据包功能模板：服务接口
 */
public interface IDataPacketDemoService {

	/**
	 * 导出数据包
	 * @param map
	 */
	Map<String, Object> exportPacket(Map<String, Object> map);

	/**
	 * 导入数据包
	 * @param map
	 */
	Map<String, Object> importPacket(Map<String, Object> map);
}

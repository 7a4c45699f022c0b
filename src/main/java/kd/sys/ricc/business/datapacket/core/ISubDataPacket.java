/*
 * Declares export and import of a sub data packet, each mapping input parameters to output
 * parameters. It also has an optional data hook that returns null unless overridden.
 */
package kd.sys.ricc.business.datapacket.core;

import java.util.Map;

import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

public interface ISubDataPacket {

	/**
	 * 导出数据包
	 * 
	 * @return
	 */
	SdpOutputParams exportPacket(SdpInputParams ipParams);

	/**
	 * 导入数据包
	 * 
	 * @return
	 */
	SdpOutputParams importPacket(SdpInputParams inputParam);

	default Map<String, Object> provideData(Map<String, Object> params) {
		return null;
	}

}

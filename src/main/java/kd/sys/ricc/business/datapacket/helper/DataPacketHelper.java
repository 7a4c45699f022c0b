/*
 * Static helpers for transfer-packet records of entity "ricc_datapacket". They find the version on
 * the current user's newest packet, upload a temporary file to the attachment file service and
 * save it as the packet's "subdatapacketfile" attachment, and build query filters and row data for
 * packing. They also collect business-object ids from packet entries, build preview parameters (a
 * compressed custom parameter or a hex-encoded file), and scan packet files for nested "dm" zips
 * to list metadata numbers. The only shared state is the logger and the version field name.
 * getPreViewParams relies on getFileUrl to find an entry's file.
 */
package kd.sys.ricc.business.datapacket.helper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.commons.io.FilenameUtils;

public class DataPacketHelper {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private DataPacketHelper () {
	}

	private static final Log log = LogFactory.getLog(DataPacketHelper.class);
	/**
	 * Field key of the packet-version reference; it is used both in the select list and when
	 * reading the loaded record.
	 */
	private static final String PACKET_VERSION = "packetversion";

	/**
	 * 获取当前用户打的最新版本的包
	 */
	public static long getLatestPacketVersion () {
		// The query loads at most one record ordered by "createtime desc", so it finds the current
		// user's newest packet. It returns the primary key of that packet's version reference, or
		// 0 when the user has no packet or the version is empty.
		long currentUserId = UserServiceHelper.getCurrentUserId();
		QFilter packetFilter = new QFilter("creator.id", "=", currentUserId);

		DynamicObject[] packets = BusinessDataServiceHelper.load("ricc_datapacket", "id," + PACKET_VERSION,
				packetFilter.toArray(), "createtime desc", 1);

		if (!Objects.isNull(packets) && packets.length > 0) {
			DynamicObject packetVersion = (DynamicObject) packets[0].get(PACKET_VERSION);
			if (packetVersion != null) {
				// The cast assumes the version's primary key is a Long.
				return (long) packetVersion.getPkValue();
			}
		}
		return 0;
	}

	/**
	 * 将临时文件上传至 文件服务器,并更新指定单据的 子数据包文件 字段中
	 * @param packetId 单据id
	 * @param tempUrl 临时文件地址
	 * @param uploadPath 上传路径
	 * @param guideNumber 文件名前缀
	 * @return 返回上传后的附件相关信息
	 */
	public static List<DynamicObject> uploadDataPacketByTempUrl (Object packetId, String tempUrl, String uploadPath,
			String guideNumber) {

		TempFileCacheDownloadable.Content cacheContentFromTempUrl = FileUtils.getCacheContentFromTempUrl(tempUrl);
		int length = cacheContentFromTempUrl.getLength();
		String fileName = cacheContentFromTempUrl.getFilename();
		// The temp file name must contain a dot, since substring(-1) would throw. The suffix keeps
		// the dot, so "data.zip" with guideNumber "G01" becomes "G01_<millis>.zip".
		int lastIndexOf = fileName.lastIndexOf('.');
		String suffix = fileName.substring(lastIndexOf);
		fileName = guideNumber + "_" + System.currentTimeMillis() + suffix;

		// The stored path ends with the generated name, joined by the platform's file separator.
		uploadPath += File.separator + fileName;

		FileService fs = FileServiceFactory.getAttachmentFileService();
		String realUrl;
		// Try-with-resources closes the temp stream. Any upload failure is rethrown as
		// RiccBizException with a localized message and the cause attached.
		try (InputStream in = cacheContentFromTempUrl.getInputStream()) {
			FileItem fi = new FileItem(fileName, uploadPath, in);
			realUrl = fs.upload(fi);
		} catch (Exception e) {
			String msgTpl = ResManager.loadKDString("上传传输包失败", "DataPacketHelper_0", "sys-ricc-platform");
			throw new RiccBizException(msgTpl, e);
		}

		// The extension is taken from the generated name after its last dot, e.g. "zip", and the
		// size is the temp content's length.
		Map<String, Object> uploadFileMap = CommonUtil.createUploadFileMap(
				"ricc_datapacket",
				packetId,
				"subdatapacketfile",
				realUrl,
				fileName,
				length,
				fileName.substring(fileName.lastIndexOf('.') + 1));

		List<Map<String, Object>> attachments = new ArrayList<>();
		attachments.add(uploadFileMap);

		return AttachmentFieldServiceHelper.saveAttachments("ricc_datapacket", "", attachments);
	}


	/**
	 * 获取过滤条件
	 * @param param 实体参数
	 * @return filters
	 */
	public static String getFilters (Map<String, Object> param) {
		// 查询条件或者参数
		Object customParamObject = param.get("custparam");
		// Returns null when "custparam" is missing or not a Map. A non-string "filters" value
		// fails the cast.
		String filters = null;
		if (customParamObject instanceof Map) {
			Map<String, Object> customParamMap = (Map<String, Object>) customParamObject;
			filters = (String) customParamMap.get("filters");
		}
		log.info("批量打包过滤条件：{}", filters);
		return filters;
	}

	/**
	 * 获取所有业务对象实体 字段及值
	 * @param entityNumber 业务对象实体标识
	 * @param selectedRowsPk 选择数据
	 * @param filterStr 过滤条件
	 * @param keyFields 关键字段
	 * @return 返回所有数据
	 */
	public static List<Map<String, Object>> getCustomParam (String entityNumber, Object[] selectedRowsPk, String filterStr,  Set<String> keyFields) {
		QFilter filter = null;
		// Selected primary keys take precedence over filterStr. With neither, a null filter is
		// passed on.
		if (selectedRowsPk != null && selectedRowsPk.length > 0) {
			filter = new QFilter("id", "in", selectedRowsPk);
		} else if (StringUtils.isNotBlank(filterStr)) {
			filter = QFilter.fromSerializedString(filterStr);
		}
		List<Map<String, Object>> customParam = new ArrayList<>(10);

		// CommonQuery fills customParam in place, and that list is the result.
		CommonQuery.getAllSelectData(entityNumber, filter, true, customParam, keyFields);


		return customParam;
	}

	/**
	 * 获取文件的url
	 * @param row 当前行数据
	 */
	public static String getFileUrl (DynamicObject row) {
		// 获取url
		DynamicObjectCollection fileDy = (DynamicObjectCollection) row.get("subdatapacketfile");
		// Only the first attachment is read. The result is null when there is no attachment or its
		// base data is empty, otherwise the URL after CommonUtil.checkUrl.
		if (fileDy.isEmpty()) {
			return null;
		}
		DynamicObject file = fileDy.get(0);
		DynamicObject fileBaseDataId = file.getDynamicObject("fbasedataid");
		if (fileBaseDataId == null) {
			return null;
		}
		String fileUrl = fileBaseDataId.getString("url");
		return CommonUtil.checkUrl(fileUrl);
	}


	/**
	 * 根据选择的id获取对应的数据
	 * @param listSelectedRows  选中的行
	 * @return 返回选中数据
	 */
	public static DynamicObject[] getSelectedPackets (Object[] listSelectedRows) {
		DynamicObjectType itemType = EntityMetadataCache.getDataEntityType("ricc_datapacket");
		// Loads the full records for the given primary keys using the entity's full type.
		return BusinessDataServiceHelper.load(listSelectedRows, itemType);
	}

	/**
	 * 根据传输包获取业务对象id
	 * @param packets dy
	 * @param needAbandoned 是否包含已废弃的分录
	 * @return 返回id
	 */
	public static List<Object> getItemIdsByPacket (DynamicObject[] packets, boolean needAbandoned) {
		List<Object> itemIdList = new ArrayList<>(10);
		for (DynamicObject packet : packets) {
			DynamicObjectCollection subDataPack = packet.getDynamicObjectCollection("subdatapacket");
			for (DynamicObject subDataPackRow : subDataPack) {
				// Unless needAbandoned is set, entries whose entrystatus is "1" are skipped.
				// Entries without a bizobject are always skipped, and duplicate ids are kept.
				if (!needAbandoned) {
					String entryStatus = subDataPackRow.getString("entrystatus");
					if (StringUtils.equals("1", entryStatus)) {
						continue;
					}
				}
				DynamicObject bizObject = subDataPackRow.getDynamicObject("bizobject");
				if (bizObject == null) {
					continue;
				}
				itemIdList.add(bizObject.getPkValue());
			}
		}
		return itemIdList;
	}

	/**
	 * 同步数据，获取参数
	 * @param subDataPackRow 当前行数据
	 * @param importType 切分方式
	 * @param pageSize 每页数据
	 * @param pageIndex 页码
	 * @return param
	 */
	public static Map<String, Object> getPreViewParams (DynamicObject subDataPackRow, String importType, int pageSize,
			int pageIndex) {
		Map<String, Object> param = new HashMap<>(4);
		// 每页条数
		param.put("pageSize", pageSize);
		// 页码
		param.put("pageIndex", pageIndex);
		// importType must be non-null, because a switch on a null String throws. Unknown types
		// return only the paging keys.
		switch (importType) {
			case "excel":
			case "json":
				String customParam = (String) subDataPackRow.get("custparam_tag");
				String codeParam = "";

				// A blank value or the literal text "null" counts as empty and throws. Otherwise
				// the compressed string is sent as "custparam".
				if (StringUtils.isNotBlank(customParam) && !StringUtils.equals(customParam, "null")) {
					codeParam = StringUtils.compressString(customParam);
					param.put("custparam", codeParam);
				} else {
					String message = ResManager.loadKDString("预览数据为空，请重新打包或选择数据", "DataPacketHelper_3", "sys-ricc-platform");
					throw new RiccBizException(message);
				}
				break;
			case "custom":
			case "microService":
				String dataStream = null;
				String fileUrl = DataPacketHelper.getFileUrl(subDataPackRow);
				FileService fs = FileServiceFactory.getAttachmentFileService();
				// The entry must have a file URL that exists in the attachment file service, or
				// the preview is refused.
				if (fileUrl == null || !fs.exists(fileUrl)) {
					String msg = ResManager.loadKDString("子包中无法找到有效文件", "DataPacketHelper_1", "sys-ricc-platform");
					throw new RiccBizException(msg);
				}
				try (InputStream inputStream = fs.getInputStream(fileUrl);) {
					// 将文件转为十六进制字符串
					byte[] dataPacketBytes = FileUtils.inputStreamToByte(inputStream);
					// The whole file is read into memory and hex-encoded, two characters per byte,
					// so 3 bytes become 6 characters.
					dataStream = Hex.encode(dataPacketBytes);
				} catch (Exception ex) {
					// The cause is only logged; the thrown exception carries just the localized
					// message.
					log.info("文件转字符流失败", ex);
					throw new RiccBizException(ResManager.loadKDString("文件转字符流失败",
							"DataPacketHelper_2", "sys-ricc-platform"));
				}
				param.put("filePathStream ", dataStream);
				break;
			default:
				break;
		}
		return param;
	}

	/**
	 * 从传输包文件内的 dm 压缩包中读取元数据文件的编码
	 * @param packetIds 传输包id
	 * @return 元数据编码
	 */
	public static List<String> getMetaNumbers(List<Long> packetIds) {
		List<String> metaNumbers = new ArrayList<>();
		// A null or empty id list returns an empty list without querying.
		if (CollectionUtils.isNotEmpty(packetIds)) {
			DynamicObject[] objs = BusinessDataServiceHelper.load(packetIds.toArray(), EntityMetadataCache.getDataEntityType("ricc_datapacket"));
			if (objs != null && objs.length > 0) {
				Arrays.stream(objs).forEach(obj -> {
					DynamicObjectCollection subDataPackets = obj.getDynamicObjectCollection("subdatapacket");
					if (CollectionUtils.isNotEmpty(subDataPackets)) {
						for (DynamicObject row : subDataPackets) {
							DynamicObjectCollection fileDy = (DynamicObjectCollection) row.get("subdatapacketfile");
							if (CollectionUtils.isEmpty(fileDy)) {
								continue;
							}
							DynamicObject dataPackage = fileDy.get(0);
							DynamicObject fileBaseDataId = dataPackage.getDynamicObject("fbasedataid");
							String fileUrl = (String) fileBaseDataId.get("url");

							// Each packet entry's first attachment is opened through a temporary
							// URL, created with 3600 * 5 as the time argument.
							String tempFileUrl = FileUtils.getTempUrlFormFileUrl(fileUrl, 3600 * 5);
							TempFileCache fs = CacheFactory.getCommonCacheFactory().getTempFileCache();

							try (InputStream in = fs.getInputStream(tempFileUrl)) {

								try (ZipInputStream zipInputStream = new ZipInputStream(in,
										Charset.forName("UTF-8"))) {
									ZipEntry nextEntry;
									while ((nextEntry = zipInputStream.getNextEntry()) != null) {

										String zipEntryFileName = nextEntry.getName();
										// Only outer entries whose names start with "dm" and end
										// with ".zip" are inspected. Each is read fully into
										// memory and reopened as a nested zip.
										if (zipEntryFileName.endsWith(".zip") && zipEntryFileName.startsWith("dm")) {
											try {
												byte[] ret = AppPackageUtil.readFileContentToByteArr(zipInputStream);
												ZipInputStream dmZipIn = new ZipInputStream(new ByteArrayInputStream(ret));
												ZipEntry dmZipEntry;
												while ((dmZipEntry = dmZipIn.getNextEntry()) != null) {
													if (!dmZipEntry.isDirectory()) {
														String dmZipEntryFileName = dmZipEntry.getName();

														// The base name of each file ending in "dym" is
														// added, so "x/bd_customer.dym" gives "bd_customer".
														// Names repeat if found in several packets.
														if (dmZipEntryFileName.endsWith("dym")) {
															metaNumbers.add(FilenameUtils.getBaseName(dmZipEntryFileName));
														}
													}
												}
											} catch (Exception e) {
												// Only the message is kept. Any failure aborts the
												// whole call and discards numbers collected so far.
												throw new RiccBizException(e.getMessage());
											}
										}
									}
								}

							} catch (Exception e) {
								throw new RiccBizException(e.getMessage());
							}


						}
					}
				});
			}
		}
		return metaNumbers;
	}
}

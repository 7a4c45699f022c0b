/*
 * Checks uploaded data-package attachments and copies sub-packet files into attachment storage.
 * packageCheck runs each attachment URL through a DataPackageUploader and takes each accepted one
 * off the panel. processCopySubPacket reads each sub-packet's file from the temp-file cache,
 * uploads it under STORAGE_PATH plus the packet number, saves attachment records, and then points
 * each sub-packet's file field at its new attachment id, matched by file name. uploadToFileService
 * and attListToNameIdMap are the shared upload and save steps of that copy.
 */
package kd.sys.ricc.business.datapacket.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @Description 数据包上传工具类
 */
public class DataPackageUploadUtil {

	private static final Log logger = LogFactory.getLog(DataPackageUploadUtil.class);
	/**
	 * Read once when the class is initialised, so later changes to the parameter are not seen
	 * here.
	 */
	private static final String STORAGE_PATH = SysParaUtil.getSavePath();

	private DataPackageUploadUtil() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * @Description 校验必须是数据包文件
	 */
	public static String packageCheck(AttachmentPanel attachmentPanel, List<Map<String, Object>> list) {
		// Stops at the first rejected package and returns the uploader's message; entries handled
		// before it have already been removed. Returns null when every entry passes or the list is
		// empty.
		for (Map<String, Object> map : list) {
			String url = (String)map.get("url");
			DataPackageUploader uploader = new DataPackageUploader(url);
			uploader.setDatasourceType(PacketDataSourceTypeEnum.DATASOURCE_UPLOAD);
			uploader.doUpload();
			if (!uploader.isSuccess()) {
				return uploader.getMsg();
			}
			// Removal happens only after a successful upload, so a rejected attachment stays on
			// the panel.
			attachmentPanel.remove(map);
		}
		return null;
	}

	public static void processCopySubPacket(long id, String packetNumber, DynamicObjectCollection subPackets)
			throws IOException {
		FileService fs = FileServiceFactory.getAttachmentFileService();
		// For example, packetNumber "P01" gives STORAGE_PATH + "P01" + separator, and each file is
		// written to that folder under its entry file name.
		String uploadPath = STORAGE_PATH + packetNumber + File.separator;
		List<Map<String, Object>> attachments = new ArrayList<>();
		logger.info("开始复制分录文件，共" + subPackets.size() + "个");
		for (DynamicObject subPacket : subPackets) {
			String fileName = subPacket.getString("filename");
			// Only the first file attached to each entry is copied.
			DynamicObject file = (DynamicObject) subPacket.getDynamicObjectCollection("subdatapacketfile").get(0);
			DynamicObject fileObject = file.getDynamicObject("fbasedataid");
			String fileUrl = CommonUtil.checkUrl(fileObject.getString("url"));
			TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
					.getTempFileCache();
			// The cache keys come from the URL query: for "configKey=a&id=b" the map becomes
			// {configKey=a, id=b}, and the values are passed to the temp cache lookup.
			String[] queryParams = new URL(fileUrl).getQuery().split("&");
			Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
			for (String queryParam : queryParams) { // 获取URL参数内容
				String[] p = queryParam.split("=");
				downloadFileParams.put(p[0], p[1]);
			}
			TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"),
					downloadFileParams.get("id"));
			long size = fileObject.getLong("size");
			String type = fileObject.getString("type");
			try (InputStream inputStream = content.getInputStream()) {
				FileItem fileItem = new FileItem(fileName, uploadPath + fileName, inputStream);
				String url = uploadToFileService(fs, fileItem);
				Map<String, Object> uploadFileMap = CommonUtil.createUploadFileMap("ricc_datapacket", id,
						"subdatapacketfile", url, fileName, size, type);
				attachments.add(uploadFileMap);
			} catch (Exception e) {
				logger.error("复制文件失败。", e);
				// Deletes the files this call has already uploaded before rethrowing, so a failed
				// copy does not leave earlier copies behind.
				attachments.forEach(att -> fs.delete((String) att.get("url")));
				throw e;
			}
		}
		// Attachment records are saved in one batch, only after every file has uploaded.
		List<DynamicObject> attList = AttachmentFieldServiceHelper.saveAttachments("ricc_datapacket", "", attachments);
		Map<String, String> filenameAttId = attListToNameIdMap(attList);
		for (DynamicObject subPacket : subPackets) {
			String fileName = subPacket.getString("filename");
			DynamicObjectType type = subPacket.getDynamicObjectCollection("subdatapacketfile").getDynamicObjectType();
			// Matches by file name, so each entry needs a distinct name; with duplicates the map
			// keeps only the last saved id.
			long fileAttId = Long.parseLong(filenameAttId.get(fileName));
			MulBasedataDynamicObjectCollection collection = CommonUtil.createAttachmentField(type, fileAttId);
			// Two separate clock reads, so create and update times may differ by a millisecond.
			subPacket.set("entrycreatetime", System.currentTimeMillis());
			subPacket.set("entryupdatetime", System.currentTimeMillis());
			subPacket.set("entrysyncstate", "");
			subPacket.set("subdatapacketfile", collection);
		}
	}

	/**
	 * Turns any upload failure into a RiccBizException with a localised message. The finally block
	 * closes the FileItem on both success and failure, so callers must not use it afterwards.
	 */
	public static String uploadToFileService(FileService fs, FileItem fileItem) {
		try {
			return fs.upload(fileItem);
		} catch (Exception e) {
			logger.error("上传失败!", e);
			String msg = ResManager.loadKDString("上传失败 ", "DataPackageUploadUtil_1", "sys-ricc-platform");
			throw new RiccBizException(msg, e);
		} finally {
			fileItem.close();
		}
	}

	public static Map<String, String> attListToNameIdMap(List<DynamicObject> attList) {
		Map<String, String> filenameAttId = new HashMap<>(attList.size());
		for (DynamicObject dyo : attList) {
			filenameAttId.put(dyo.getString("name"), dyo.getString("id"));
			// Each record gets the temp-file flag before the batch save below persists all of them
			// together.
			dyo.set("tempfile", 1);  //设置为临时文件
		}
		SaveServiceHelper.save(attList.toArray(new DynamicObject[0]));
		return filenameAttId;
	}
}

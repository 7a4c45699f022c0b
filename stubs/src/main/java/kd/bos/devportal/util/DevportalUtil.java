// Stand-in for the Kingdee platform's development-portal utilities: app inheritance, file lists and paths; metadata export and the portal's zip layout are not in the stand-in.
package kd.bos.devportal.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;

public final class DevportalUtil {

    private DevportalUtil() {
    }

    /** the app and the apps it inherits (its inherit path, comma separated) */
    public static List<String> getAllAppIds(String inheritPath, String bizAppId) {
        List<String> appIds = new ArrayList<>();
        appIds.add(bizAppId);
        if (inheritPath != null) {
            for (String appId : inheritPath.split(",")) {
                if (!appId.trim().isEmpty() && !appIds.contains(appId.trim())) {
                    appIds.add(appId.trim());
                }
            }
        }
        return appIds;
    }

    /** adds the absolute paths of the files in the folder and its sub-folders to the list, and returns the list */
    public static List<String> recursiveFiles(String path, List<String> fileList) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return fileList;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                recursiveFiles(file.getAbsolutePath(), fileList);
            } else {
                fileList.add(file.getAbsolutePath());
            }
        }
        return fileList;
    }

    /** the path, when it does not climb out of its folder with ".." */
    public static String checkFilePath(String path) {
        for (String part : path.replace('\\', '/').split("/")) {
            if ("..".equals(part)) {
                throw new IllegalArgumentException("invalid file path: " + path);
            }
        }
        return path;
    }

    public static void expCloudMetadata(String cloudId, String path, String exportType) {
        throw new UnsupportedOperationException("exporting cloud metadata is not in the stand-in");
    }

    public static void expAppMetadata(String appId, String path, String exportType) {
        throw new UnsupportedOperationException("exporting app metadata is not in the stand-in");
    }

    public static void expFormMetadata(String formId, String path, String exportType) {
        throw new UnsupportedOperationException("exporting form metadata is not in the stand-in");
    }

    public static void expScriptMeta(String scriptId, String path) {
        throw new UnsupportedOperationException("exporting scripts is not in the stand-in");
    }

    public static void zipFiles(List<String> appZipNames, String zipPath, String packageName) {
        throw new UnsupportedOperationException("the development portal's app package zip is not in the stand-in");
    }

    public static void zipFile(JSONArray files, ZipOutputStream out, String baseDir) {
        throw new UnsupportedOperationException("the development portal's app package zip is not in the stand-in");
    }
}

// Stand-in for the Kingdee platform's development-portal utilities: app inheritance, file lists, paths, metadata export to files (.cld, .app, .dym) and the app package zips.
package kd.bos.devportal.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DevRows;
import kd.bos.stub.Meta;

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

    /** writes the cloud's row to <path>/<cloud number>.cld */
    public static void expCloudMetadata(String cloudId, String path, String exportType) {
        JSONObject cloud = DevRows.row("bos_devportal_bizcloud", cloudId);
        JSONArray rows = new JSONArray();
        rows.add(cloud);
        DevRows.write(new File(path, cloud.getJSONObject("row").getString("number") + ".cld"), rows, null);
    }

    /** writes the app's row, its function packets and their pages to <path>/<app number>.app */
    public static void expAppMetadata(String appId, String path, String exportType) {
        JSONObject app = DevRows.row("bos_devportal_bizapp", appId);
        JSONArray rows = new JSONArray();
        rows.add(app);
        QFilter ofApp = new QFilter("bizapp", "=", appId);
        for (DynamicObject unit : BusinessDataServiceHelper.load("bos_devportal_bizunit", "id", ofApp.toArray())) {
            rows.add(DevRows.row("bos_devportal_bizunit", unit));
        }
        for (DynamicObject relation : BusinessDataServiceHelper.load("bos_devportal_unitrelform", "id", ofApp.toArray())) {
            rows.add(DevRows.row("bos_devportal_unitrelform", relation));
        }
        DevRows.write(new File(path, app.getJSONObject("row").getString("number") + ".app"), rows, null);
    }

    /** writes the form's row of bos_formmeta, with its designer metadata when the host has it, to <path>/metadata/<number>.dym */
    public static void expFormMetadata(String formId, String path, String exportType) {
        JSONObject form = DevRows.row("bos_formmeta", formId);
        String number = form.getJSONObject("row").getString("number");
        JSONArray rows = new JSONArray();
        rows.add(form);
        JSONObject extra = new JSONObject();
        String designer = Meta.readResource("metadata/" + number + ".json");
        if (designer != null) {
            extra.put("metadata", JSON.parseObject(designer, Feature.OrderedField));
        }
        DevRows.write(new File(new File(path, "metadata"), number + ".dym"), rows, extra);
    }

    /** writes the script's row to <path>/script/<script number>.js */
    public static void expScriptMeta(String scriptId, String path) {
        JSONObject script = DevRows.row("ide_pluginscript", scriptId);
        JSONArray rows = new JSONArray();
        rows.add(script);
        DevRows.write(new File(new File(path, "script"), script.getJSONObject("row").getString("txt_scriptnumber") + ".js"), rows, null);
    }

    /** the app package: <zipPath>/<packageName>.zip holding dm/<app package>.zip of each app and the files beside them */
    public static void zipFiles(List<String> appZipNames, String zipPath, String packageName) {
        File target = new File(zipPath, packageName + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (String appZipName : appZipNames) {
                addEntry(out, "dm/" + appZipName + ".zip", new File(new File(zipPath, "dm"), appZipName + ".zip"));
            }
            File[] files = new File(zipPath).listFiles();
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && !file.equals(target)) {
                    addEntry(out, file.getName(), file);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * the files and folders into the zip, a folder's content under baseDir; a folder's dm sub-folder holds the app packages
     * being made and is left out
     */
    public static void zipFile(JSONArray files, ZipOutputStream out, String baseDir) throws IOException {
        for (Object path : files) {
            File file = new File(path.toString());
            if (file.isFile()) {
                addEntry(out, baseDir + file.getName(), file);
                continue;
            }
            List<String> children = recursiveFiles(file.getAbsolutePath(), new ArrayList<>());
            for (String child : children) {
                String name = baseDir + file.toPath().relativize(new File(child).toPath()).toString().replace('\\', '/');
                if (!name.startsWith(baseDir + "dm/")) {
                    addEntry(out, name, new File(child));
                }
            }
        }
    }

    private static void addEntry(ZipOutputStream out, String name, File file) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }
}

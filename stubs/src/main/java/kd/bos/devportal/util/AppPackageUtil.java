// Stand-in for the Kingdee platform's app package helpers: the app metadata tree's first level, the package's XML descriptions; deploy SQL files and workbench schemes are not in the stand-in.
package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;

public final class AppPackageUtil {

    private AppPackageUtil() {
    }

    /** the rest of the stream, which stays open (a zip entry) */
    public static byte[] readFileContentToByteArr(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    /** the first-level nodes (id, name, number) of an app's metadata tree: cloud, app, pages, scripts, bill types, coding rules, workbench */
    public static JSONArray getFirNodes() {
        String[][] nodes = {{"cloudmeta#firmenu", "业务云", "cloudnum"}, {"appmeta#firmenu", "应用信息(包括菜单、功能分组)", "appnum"},
            {"pagemeta#firmenu", "页面", "pagenum"}, {"scriptmeta#firmenu", "脚本", "scriptnum"}, {"billtype#firmenu", "单据类型", "billtypenum"},
            {"coderule#firmenu", "编码规则", "coderulenum"}, {"workbench#firmenu", "应用工作台", "workbenchnum"}};
        JSONArray firNodes = new JSONArray();
        for (String[] node : nodes) {
            JSONObject firNode = new JSONObject(true);
            firNode.put("id", node[0]);
            firNode.put("name", node[1]);
            firNode.put("number", node[2]);
            firNodes.add(firNode);
        }
        return firNodes;
    }

    /** adds the chosen node to its menu and the app of the node (the part of the id at the index, split at '#') to the apps */
    public static void pushSourceToCollection(List<Map<String, Object>> menu, Map<String, Object> node, String nodeId,
            List<String> appIds, int appIndex) {
        menu.add(node);
        String[] parts = nodeId.split("#");
        if (parts.length > appIndex && !appIds.contains(parts[appIndex])) {
            appIds.add(parts[appIndex]);
        }
    }

    /** adds the id of the node and of every node below it */
    public static void getTreeNodeChildren(TreeNode node, List<String> nodeIds) {
        nodeIds.add(node.getId());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeChildren(child, nodeIds);
            }
        }
    }

    /** the deploy SQL files (name and file-service url) of the app among the rows of the form's entry sqlentryentity */
    public static void putSqlIntoApp(int sqlRowCount, String appId, JSONArray dbschemaMsg, JSONArray preinsdataMsg,
            IDataModel model) {
        if (sqlRowCount > 0) {
            throw new UnsupportedOperationException("deploy SQL files of an app are not in the stand-in");
        }
    }

    public static void exportSchOrPreSource(String appPath, String urlName, String url, String type) {
        throw new UnsupportedOperationException("exporting deploy SQL files is not in the stand-in");
    }

    public static boolean exportPageScheme(List<Long> schemeIds, String appPath, List<String> sqlNameList) {
        throw new UnsupportedOperationException("exporting workbench schemes is not in the stand-in");
    }

    /** the package's datamodel description: <zipPath>/datamodel/datamodel.xml names the cloud, the version and the app */
    public static void createDataModelXML(String appId, String appNumber, String cloudNumber, String version,
            String zipPath) {
        write(new File(zipPath, "datamodel/datamodel.xml"), "<datamodel cloud=\"" + cloudNumber + "\" version=\"" + version
                + "\">\n  <app id=\"" + appId + "\" number=\"" + appNumber + "\"/>\n</datamodel>\n");
    }

    /** the app's description: <appPath>/<appNumber>.xml lists its metadata files and deploy SQL */
    public static void createAppXML(String appId, String appNumber, String appPath, JSONArray dbschemaMsg,
            JSONArray preinsdataMsg, List<String> sqlNameList, boolean hasXml) {
        StringBuilder xml = new StringBuilder("<app id=\"" + appId + "\" number=\"" + appNumber + "\">\n");
        for (String file : DevportalUtil.recursiveFiles(appPath, new ArrayList<>())) {
            xml.append("  <file>").append(new File(appPath).toPath().relativize(new File(file).toPath()).toString().replace('\\', '/'))
                    .append("</file>\n");
        }
        for (String sqlName : sqlNameList) {
            xml.append("  <sql>").append(sqlName).append("</sql>\n");
        }
        write(new File(appPath, appNumber + ".xml"), xml.append("</app>\n").toString());
    }

    /** the order the apps install in: the package file lists the app numbers */
    public static void createAppInfo(String zipPath, List<String> appNumbers, String packagePath) {
        StringBuilder xml = new StringBuilder("<appinfo>\n");
        for (String appNumber : appNumbers) {
            xml.append("  <app number=\"").append(appNumber).append("\"/>\n");
        }
        write(new File(packagePath), xml.append("</appinfo>\n").toString());
    }

    private static void write(File file, String text) {
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

// Stand-in for the Kingdee platform's app package helpers.
package kd.bos.devportal.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;

public final class AppPackageUtil {

    private AppPackageUtil() {
    }

    /** the rest of the stream, which stays open (a zip entry) */
    public static byte[] readFileContentToByteArr(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    /** the first-level nodes (id, name, number) of an app's metadata tree; the stand-in has no such definitions, so none */
    public static JSONArray getFirNodes() {
        return new JSONArray();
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

    public static void createDataModelXML(String appId, String appNumber, String cloudNumber, String version,
            String zipPath) {
        throw new UnsupportedOperationException("the development portal's datamodel XML is not in the stand-in");
    }

    public static void createAppXML(String appId, String appNumber, String appPath, JSONArray dbschemaMsg,
            JSONArray preinsdataMsg, List<String> sqlNameList, boolean hasXml) {
        throw new UnsupportedOperationException("the development portal's app XML is not in the stand-in");
    }

    public static void createAppInfo(String zipPath, List<String> appNumbers, String packagePath) {
        throw new UnsupportedOperationException("the development portal's app info XML is not in the stand-in");
    }
}

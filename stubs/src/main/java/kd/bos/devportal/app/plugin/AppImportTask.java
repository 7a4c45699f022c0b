// Stand-in for the Kingdee platform's app install task: deploys the metadata files of app packages (clouds, apps, forms) into this environment.
package kd.bos.devportal.app.plugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.TaskDao;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.DevRows;

public class AppImportTask extends AbstractTask {

    /**
     * params: urlarr (JSON [{file name: temp-file url}]) and bizcloudid (the cloud the apps go into). Each file is a package
     * whose dm/*.zip app packages hold .cld, .app and .dym files; their rows are saved under their own ids. The task data
     * is {success: "true", installmsg: {successlist, errorlist, repeatsqllist: [{file: message}]}}
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        TaskDao dao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        String cloudId = String.valueOf(params.get("bizcloudid"));
        List<Map<String, String>> successList = new ArrayList<>();
        List<Map<String, String>> errorList = new ArrayList<>();
        for (Object item : JSON.parseArray((String) params.get("urlarr"))) {
            for (Map.Entry<String, Object> file : ((JSONObject) item).entrySet()) {
                dao.updateProgress(taskId, 10, file.getKey(), null);
                try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(file.getValue().toString());
                        ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8)) {
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        if (entry.getName().startsWith("dm/") && entry.getName().endsWith(".zip")) {
                            deployApp(IOUtils.toByteArray(zip), cloudId, successList, errorList);
                        }
                    }
                } catch (Exception e) {
                    errorList.add(Collections.singletonMap(file.getKey(), String.valueOf(e.getMessage())));
                }
            }
        }
        Map<String, Object> installMsg = new LinkedHashMap<>();
        installMsg.put("successlist", successList);
        installMsg.put("errorlist", errorList);
        installMsg.put("repeatsqllist", new ArrayList<>());
        Map<String, Object> data = new HashMap<>();
        data.put("success", "true");
        data.put("installmsg", installMsg);
        dao.updateCustomData(taskId, data);
    }

    private void deployApp(byte[] appZip, String cloudId, List<Map<String, String>> successList, List<Map<String, String>> errorList)
            throws java.io.IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(appZip), StandardCharsets.UTF_8)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = entry.getName();
                if (entry.isDirectory() || !(name.endsWith(".cld") || name.endsWith(".app") || name.endsWith(".dym"))) {
                    continue;
                }
                try {
                    JSONArray rows = JSON.parseObject(IOUtils.toString(zip, StandardCharsets.UTF_8)).getJSONArray("rows");
                    for (Object row : rows) {
                        JSONObject one = (JSONObject) row;
                        if ("bos_devportal_bizapp".equals(one.getString("entity"))) {
                            // 应用部署到所选的业务云
                            one.getJSONObject("row").put("bizcloud", cloudId);
                        }
                    }
                    if (name.endsWith(".cld") && QueryServiceHelper.exists("bos_devportal_bizcloud",
                            new QFilter("number", "=", rows.getJSONObject(0).getJSONObject("row").getString("number")).toArray())) {
                        // 目标环境已有该业务云
                        successList.add(Collections.singletonMap(name, "exists"));
                        continue;
                    }
                    DevRows.save(rows);
                    successList.add(Collections.singletonMap(name, "success"));
                } catch (RuntimeException e) {
                    errorList.add(Collections.singletonMap(name, String.valueOf(e.getMessage())));
                }
            }
        }
    }
}

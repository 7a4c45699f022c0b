/*
 * Fills a Word report template with training data and offers the result as a download.
 * createTrainRpt loads the template and a key-to-parameter map from ReportParamUtils, then runs
 * replaceParagraphs, replaceTables and replaceCharts in turn on the same XWPFDocument. Each step
 * swaps {{key}} placeholders for single values, or [[Top/Bottom/List<...>]] placeholders for
 * entries of list values. The finished document is written to the temporary file cache, and the
 * client is told to download it. Whether a parameter is cast to TrainRptSingleParam or
 * TrainRptListParam depends on its type string, "single" or "list".
 */
package kd.sys.ricc.business.training;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.entity.TrainRptListParam;
import kd.sys.ricc.common.entity.TrainRptParam;
import kd.sys.ricc.common.entity.TrainRptSingleParam;

import org.apache.http.client.utils.DateUtils;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Stateless helper: all members are static, and the only field is the logger.
 */
public class TrainReportUtils {

    private static final Log log = LogFactory.getLog(TrainReportUtils.class);

    /**
     * Returns true only once the download action has been queued. It returns false, after showing
     * a tip to the user, when the template is missing or any step throws. The try-with-resources
     * closes the template stream on every path.
     */
    public static boolean createTrainRpt(IFormView view) {
        try (InputStream inputStream = ReportParamUtils.getReportTemplate()) {
            if (inputStream == null) {
                view.showTipNotification(ResManager.loadKDString("获取报告模板失败，请联系管理员。",
                        "TrainReportUtils_0", "sys-ricc-platform", new Object[] {}));
                return false;
            }
            // The keys of this map are the names written between the placeholder brackets in the
            // template, such as name in {{name}}.
            Map<String, TrainRptParam> rptParamMap = ReportParamUtils.collectTrainRptParam(view);
            XWPFDocument document = new XWPFDocument(inputStream);
            // 替换段落
            replaceParagraphs(document.getParagraphs(), rptParamMap);
            // 替换表格
            replaceTables(document.getTables(), rptParamMap);
            // 替换并更新图表
            replaceCharts(document.getCharts(), rptParamMap);
            // Declared outside the inner try so that the finally block can close it; only the
            // output stream is a managed resource.
            ByteArrayInputStream inStream = null;
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                document.write(out);
                inStream = new ByteArrayInputStream(out.toByteArray());
                // The file name carries the current date in yyyyMMdd form, substituted for %1$s in
                // the localized pattern.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                        ResManager.loadKDString("培训报告-%1$s.docx",
                                "TrainReportUtils_1", "sys-ricc-platform",
                                new Object[] { DateUtils.formatDate(new Date(), "yyyyMMdd") }),
                        inStream, 10000);
                // The "download" action makes the client fetch the cached file from the returned
                // URL.
                IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
                proxy.addAction("download", url);
                return true;
            } finally {
                if (inStream != null) {
                    inStream.close();
                }
            }
        } catch (Exception ex) {
            log.error("TrainReportUtils_createRptError", ex);
            view.showTipNotification(ResManager.loadKDString("生成报告失败，请联系管理员。",
                    "TrainReportUtils_2", "sys-ricc-platform", new Object[] {}));
            return false;
        }
    }

    /**
     * Handles each paragraph in two passes: {{key}} placeholders for single parameters, then
     * [[Top<key,n>]] and [[Bottom<key,n>]] placeholders for list parameters. A placeholder is
     * first patched inside the runs that spell it exactly, which keeps their formatting. If no
     * such runs exist, the replaced flag is set, and at the end the whole rewritten text is spread
     * back over the paragraph's runs.
     */
    public static void replaceParagraphs(List<XWPFParagraph> paragraphs, Map<String, TrainRptParam> rptParamMap) {
        if (paragraphs == null || paragraphs.size() == 0) {
            return;
        }
        for (XWPFParagraph paragraph : paragraphs) {
            List<XWPFRun> runs = paragraph.getRuns();
            // Only the first text slot of each run is read, and the same slot is written back
            // later.
            String text = runs.stream().map(item -> item.getText(0)).collect(Collectors.joining());
            if (StringUtils.isEmpty(text)) {
                continue;
            }
            boolean replaced = false;
            // The pattern is non-greedy, so "{{a}} and {{b}}" yields the keys a and b rather than
            // one key spanning both.
            String regex = "\\{\\{(.*?)\\}\\}";
            Pattern pattern = Pattern.compile(regex);
            // The matcher keeps scanning the string it was created on, so reassigning text inside
            // the loop does not disturb the search.
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                String paramKey = matcher.group(1);
                TrainRptParam trainRptParam = rptParamMap.get(paramKey);
                // A missing key or a non-single parameter leaves its placeholder in the text
                // untouched.
                if (trainRptParam != null && "single".equals(trainRptParam.getType())) {
                    TrainRptSingleParam singleParam = (TrainRptSingleParam) trainRptParam;
                    String paramValues = singleParam.getParamValues();
                    if (paramValues == null) {
                        continue;
                    }
                    // Every occurrence is rewritten in the joined text. That text is written to
                    // the runs only if some placeholder later needs the fallback path.
                    text = text.replaceAll("\\{\\{" + paramKey + "\\}\\}", paramValues);

                    // 查找拼接后正好等于占位符的连续run
                    List<XWPFRun> containRuns = getContainRuns(runs, "{{" + paramKey + "}}");
                    // The search is repeated because the same placeholder may occur several times.
                    // Each pass puts the value in the first run and blanks the others, so that
                    // chain no longer spells the placeholder and the next search finds another
                    // occurrence.
                    if (containRuns.size() != 0) {
                        while (containRuns.size() != 0) {
                            for (int i = 0; i < containRuns.size(); i++) {
                                XWPFRun xwpfRun = containRuns.get(i);
                                if (i == 0) {
                                    xwpfRun.setText(paramValues, 0);
                                } else {
                                    xwpfRun.setText("", 0);
                                }
                            }
                            containRuns = getContainRuns(runs, "{{" + paramKey + "}}");
                        }
                    } else {
                        // Reached when the placeholder shares a run with other text, as in a
                        // single run "Name: {{name}}". Here only a full rewrite of the paragraph
                        // can replace it.
                        replaced = true;
                    }
                }
            }

            // This pass scans the text after the single-value replacements.
            regex = "\\[\\[(.*?)\\]\\]";
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(text);
            while (matcher.find()) {
                String funKey = matcher.group(1);
                // Splitting on '<', ',' and '>' turns "Top<score,2>" into ["Top", "score", "2"],
                // because trailing empty strings are dropped. Any other shape is skipped.
                String[] split = funKey.split("[<,>]");
                if (split.length != 3) {
                    continue;
                }
                if (!"Top".equals(split[0]) && !"Bottom".equals(split[0])) {
                    continue;
                }
                TrainRptParam trainRptParam = rptParamMap.get(split[1]);
                String replaceText;
                if (trainRptParam != null && "list".equals(trainRptParam.getType())) {
                    TrainRptListParam listParam = (TrainRptListParam) trainRptParam;
                    List<Object> paramValues = listParam.getParamValues();
                    if (paramValues == null) {
                        continue;
                    }
                    // Top counts from the front and Bottom from the back, both zero-based. With 5
                    // values, Top<k,0> gives value 0 and Bottom<k,1> gives value 3. An index past
                    // either end yields an empty string.
                    int index = Integer.parseInt(split[2]);
                    if ("Top".equals(split[0])) {
                        replaceText = String.valueOf(index < paramValues.size() ? paramValues.get(index) : "");
                    } else {
                        replaceText =
                                String.valueOf(paramValues.size() - 1 - index >= 0 ? paramValues.get(paramValues.size() - 1 - index)
                                        : "");
                    }
                    text = text.replaceAll("\\[\\[" + funKey + "\\]\\]", replaceText);

                    // 查找拼接后正好等于占位符的连续run
                    List<XWPFRun> containRuns = getContainRuns(runs, "[[" + funKey + "]]");
                    if (containRuns.size() != 0) {
                        while (containRuns.size() != 0) {
                            for (int i = 0; i < containRuns.size(); i++) {
                                XWPFRun xwpfRun = containRuns.get(i);
                                if (i == 0) {
                                    xwpfRun.setText(replaceText, 0);
                                } else {
                                    xwpfRun.setText("", 0);
                                }
                            }
                            containRuns = getContainRuns(runs, "[[" + funKey + "]]");
                        }
                    } else {
                        replaced = true;
                    }
                }
            }
            // Paragraphs whose placeholders were all patched run by run, or that had none, are
            // already final.
            if (!replaced) {
                continue;
            }
            // 设置文本
            int index = 0;
            for (XWPFRun run : runs) {
                if (text.length() == index) {
                    run.setText("", 0);
                } else {
                    if (text.length() - index > 100) {
                        run.setText(text.substring(index, index + 100), 0);
                        index += 100;
                    } else {
                        run.setText(text.substring(index), 0);
                        index = text.length();
                    }
                }
            }
        }
    }

    /**
     * Tries every start index and returns the first chain of consecutive runs whose joined text
     * equals filterKey exactly. For example, the runs "{{", "name", "}}" match "{{name}}" from
     * index 0. An empty list means no exact match.
     */
    private static List<XWPFRun> getContainRuns(List<XWPFRun> runs, String filterKey) {
        for (int i = 0; i < runs.size(); i++) {
            List<XWPFRun> containRuns = getContainRuns(runs, filterKey, i);
            if (containRuns.size() != 0) {
                String text = containRuns.stream().map(item -> item.getText(0)).collect(Collectors.joining());
                if (filterKey.equals(text)) {
                    return containRuns;
                }
            }
        }
        return new ArrayList<>(16);
    }

    /**
     * Recursively collects runs from index onward, as long as each run's text is a substring of
     * filterKey. It stops at the first run whose text is null or not contained, and skips over
     * null run entries. The chain can outgrow the key, as with "{{", "name", "}}", "}}". The
     * caller's equality check then rejects that start.
     */
    private static List<XWPFRun> getContainRuns(List<XWPFRun> runs, String filterKey, int index) {
        List<XWPFRun> containRuns = new ArrayList<>(16);
        if (runs.size() <= index) {
            return containRuns;
        }
        XWPFRun xwpfRun = runs.get(index);
        if (xwpfRun == null) {
            return getContainRuns(runs, filterKey, index + 1);
        }
        String text = xwpfRun.getText(0);
        if (text != null && filterKey.contains(text)) {
            containRuns.add(xwpfRun);
            containRuns.addAll(getContainRuns(runs, filterKey, index + 1));
        }
        return containRuns;
    }

    /**
     * The first table is a form: in each cell, the first {{key}} is replaced by its single value.
     * Every later table is a list table. Its second row (index 1) is a template row whose cells
     * hold [[List<key>]] or [[List<key,n>]], and each column is filled downward from that row with
     * the list's values.
     */
    private static void replaceTables(List<XWPFTable> tables, Map<String, TrainRptParam> rptParamMap) {
        if (tables == null || tables.size() == 0) {
            return;
        }
        for (int i = 0; i < tables.size(); i++) {
            if (i == 0) {
                XWPFTable table = tables.get(i);
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        String text = cell.getText();
                        String regex = "\\{\\{(.*?)\\}\\}";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(text);
                        // Only the first placeholder in a cell is considered, because this is an
                        // if, not a loop.
                        if (matcher.find()) {
                            String paramKey = matcher.group(1);
                            TrainRptParam trainRptParam = rptParamMap.get(paramKey);
                            if (trainRptParam == null || !"single".equals(trainRptParam.getType())) {
                                continue;
                            }
                            TrainRptSingleParam singleParam = (TrainRptSingleParam) trainRptParam;
                            String paramValues = singleParam.getParamValues();
                            if (paramValues == null) {
                                continue;
                            }
                            text = text.replaceAll("\\{\\{" + paramKey + "\\}\\}", paramValues);
                            setCellText(cell, text);
                        }
                    }
                }
            } else {
                XWPFTable table = tables.get(i);
                // Row 0 is taken to be the header, so a list table needs at least two rows.
                XWPFTableRow row = table.getRow(1);
                // 筛选
                List<List<Object>> paramList = new ArrayList<>(16);
                int maxRow = -1;
                List<Boolean> isBoldList = new ArrayList<>(16);
                List<String> fontFamilies = new ArrayList<>(16);
                List<Double> fontSizes = new ArrayList<>(16);
                // Every branch of this loop adds exactly one entry to each style list and to
                // paramList, so index j lines up with cell j in the fill loop below.
                for (XWPFTableCell cell : row.getTableCells()) {
                    // 读取样式
                    List<XWPFParagraph> paragraphs = cell.getParagraphs();
                    List<XWPFRun> runs = null;
                    if (paragraphs != null && paragraphs.size() != 0) {
                        XWPFParagraph xwpfParagraph = paragraphs.get(0);
                        runs = xwpfParagraph.getRuns();
                    }
                    if (runs != null && runs.size() != 0) {
                        XWPFRun xwpfRun = runs.get(0);
                        if (xwpfRun.isBold()) {
                            isBoldList.add(true);
                        } else {
                            isBoldList.add(false);
                        }
                        String fontFamily = xwpfRun.getFontFamily();
                        fontFamilies.add(fontFamily);
                        fontSizes.add(xwpfRun.getFontSizeAsDouble());
                    } else {
                        isBoldList.add(false);
                        fontFamilies.add("");
                        fontSizes.add(Double.NaN);
                    }
                    String text = cell.getText();
                    String regex = "\\[\\[(.*?)\\]\\]";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(text);
                    if (matcher.find()) {
                        String funKey = matcher.group(1);
                        // Unlike the Top/Bottom case, two parts are accepted here: List<key> takes
                        // the whole list, and List<key,n> takes at most n items.
                        String[] split = funKey.split("[<,>]");
                        if (split.length != 2 && split.length != 3) {
                            paramList.add(new ArrayList<>());
                            continue;
                        }
                        if (!"List".equals(split[0])) {
                            paramList.add(new ArrayList<>());
                            continue;
                        }
                        TrainRptParam trainRptParam = rptParamMap.get(split[1]);
                        if (trainRptParam == null) {
                            paramList.add(new ArrayList<>());
                            continue;
                        }
                        if (!"list".equals(trainRptParam.getType())) {
                            paramList.add(new ArrayList<>());
                            continue;
                        }
                        TrainRptListParam listParam = (TrainRptListParam) trainRptParam;
                        List<Object> paramValues = listParam.getParamValues();
                        if (paramValues == null || paramValues.size() == 0) {
                            paramList.add(new ArrayList<>());
                            continue;
                        }
                        int rowIndex;
                        // 集合截取
                        if (split.length == 3) {
                            rowIndex = Integer.parseInt(split[2]);
                            if (rowIndex >= paramValues.size()) {
                                paramList.add(paramValues);
                                rowIndex = paramValues.size();
                            } else {
                                paramList.add(paramValues.subList(0, rowIndex));
                            }
                        } else {
                            paramList.add(paramValues);
                            rowIndex = paramValues.size();
                        }
                        // maxRow ends up as the length of the longest column.
                        maxRow = Math.max(rowIndex, maxRow);
                    } else {
                        paramList.add(new ArrayList<>(16));
                    }
                }
                // 没有数据时保留一个空行，清除模板占位符
                maxRow = Math.max(maxRow, 1);
                // 填数
                List<XWPFTableRow> rows = table.getRows();
                // k starts at 1 to skip the header, and row k receives list item k-1. Existing
                // rows are reused, and missing ones are appended with createRow.
                for (int k = 1; k <= maxRow; k++) {
                    XWPFTableRow xwpfTableRow;
                    if (k < rows.size()) {
                        xwpfTableRow = rows.get(k);
                    } else {
                        xwpfTableRow = table.createRow();
                    }
                    for (int j = 0; j < paramList.size(); j++) {
                        List<Object> paramValues = paramList.get(j);
                        XWPFTableCell cell = xwpfTableRow.getCell(j);
                        // Cells that already have runs keep those runs' formatting, because
                        // setCellText applies the style arguments only when it has to create the
                        // text.
                        if (k <= paramValues.size()) {
                            setCellText(cell, String.valueOf(paramValues.get(k - 1)), true, isBoldList.get(j),
                                    fontFamilies.get(j), fontSizes.get(j));
                        } else if (k == 1) {
                            setCellText(cell, "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes text without changing bold, font or size.
     */
    public static void setCellText(XWPFTableCell cell, String text) {
        setCellText(cell, text, false, false, "", Double.NaN);
    }

    /**
     * Centers every paragraph of the cell. If the cell already has runs, the text is split over
     * them in 100-character pieces, as replaceParagraphs does. Otherwise cell.setText creates the
     * run, and only then are the optional bold, font family and size applied.
     */
    public static void setCellText(XWPFTableCell cell, String text, Boolean useBold, Boolean isBold, String fontFamily,
            Double fontSize) {
        List<XWPFParagraph> paragraphs = cell.getParagraphs();
        // 设置文本
        List<XWPFRun> runs = paragraphs.stream().map(item -> {
            item.setAlignment(ParagraphAlignment.CENTER);
            return item.getRuns();
        }).flatMap(Collection::stream).collect(Collectors.toList());
        if (runs.size() != 0) {
            int index = 0;
            for (XWPFRun run : runs) {
                if (text.length() == index) {
                    run.setText("", 0);
                } else {
                    if (text.length() - index > 100) {
                        run.setText(text.substring(index, index + 100), 0);
                        index += 100;
                    } else {
                        run.setText(text.substring(index), 0);
                        index = text.length();
                    }
                }
            }
        } else {
            cell.setText(text);
            for (XWPFParagraph paragraph : paragraphs) {
                for (XWPFRun run : paragraph.getRuns()) {
                    if (useBold) {
                        run.setBold(isBold);
                    }
                    if (StringUtils.isNotEmpty(fontFamily)) {
                        run.setFontFamily(fontFamily);
                    }
                    if (!Double.isNaN(fontSize)) {
                        run.setFontSize(fontSize);
                    }
                }
            }
        }
    }

    /**
     * Each chart's embedded workbook is filled like a list table. The second row of the first
     * sheet holds one [[List<...>]] template per column, and rows 1 to maxRow receive the values.
     * Then the sheet's table parts are resized, every series is bound to the new cell ranges, and
     * the chart is replotted so that its cached data matches the sheet.
     */
    private static void replaceCharts(List<XWPFChart> charts, Map<String, TrainRptParam> rptParamMap)
            throws IOException, InvalidFormatException {
        if (charts == null || charts.size() == 0) {
            return;
        }
        // 选择第一张sheet的第2行
        for (XWPFChart chart : charts) {
            XSSFWorkbook workbook = chart.getWorkbook();
            XSSFSheet sheet = workbook.getSheetAt(0);
            XSSFRow row = sheet.getRow(1);
            // 筛选
            List<List<Object>> paramList = new ArrayList<>(16);
            int maxRow = -1;
            // 记录该行的列数
            int maxCol = row.getLastCellNum();
            for (int i = 0; i < maxCol; i++) {
                XSSFCell cell = row.getCell(i);
                // The template row must hold a string cell in every column up to maxCol.
                String cellValue = cell.getStringCellValue();
                String regex = "\\[\\[(.*?)\\]\\]";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(cellValue);
                if (matcher.find()) {
                    String funKey = matcher.group(1);
                    String[] split = funKey.split("[<,>]");
                    if (split.length != 2 && split.length != 3) {
                        paramList.add(new ArrayList<>());
                        continue;
                    }
                    if (!"List".equals(split[0])) {
                        paramList.add(new ArrayList<>());
                        continue;
                    }
                    TrainRptParam trainRptParam = rptParamMap.get(split[1]);
                    if (trainRptParam == null) {
                        paramList.add(new ArrayList<>());
                        continue;
                    }
                    if (!"list".equals(trainRptParam.getType())) {
                        paramList.add(new ArrayList<>());
                        continue;
                    }
                    TrainRptListParam listParam = (TrainRptListParam) trainRptParam;
                    List<Object> paramValues = listParam.getParamValues();
                    if (paramValues == null || paramValues.size() == 0) {
                        paramList.add(new ArrayList<>());
                        continue;
                    }
                    int rowIndex;
                    // 集合截取
                    if (split.length == 3) {
                        rowIndex = Integer.parseInt(split[2]);
                        if (rowIndex >= paramValues.size()) {
                            paramList.add(paramValues);
                            rowIndex = paramValues.size();
                        } else {
                            paramList.add(paramValues.subList(0, rowIndex));
                        }
                    } else {
                        paramList.add(paramValues);
                        rowIndex = paramValues.size();
                    }
                    maxRow = Math.max(rowIndex, maxRow);
                } else {
                    paramList.add(new ArrayList<>());
                }
            }
            // 没有数据时图表保留一个空行，单元格区域至少一行
            maxRow = Math.max(maxRow, 1);
            // 创建百分比样式
            XSSFCellStyle cellStyle = workbook.createCellStyle();
            XSSFDataFormat dataFormat = workbook.createDataFormat();
            cellStyle.setDataFormat(dataFormat.getFormat("0%"));
            // Collects the columns where any value was a percentage, so their series can get a
            // percent format code.
            Set<Integer> percentIndex = new HashSet<>(16);
            // 填数
            for (int k = 1; k <= maxRow; k++) {
                XSSFRow xssfRow = sheet.getRow(k);
                if (xssfRow == null) {
                    xssfRow = sheet.createRow(k);
                }
                for (int i = 0; i < maxCol; i++) {
                    XSSFCell cell = xssfRow.getCell(i);
                    if (cell == null) {
                        cell = xssfRow.createCell(i);
                    }
                    List<Object> paramValues = paramList.get(i);
                    if (paramValues == null) {
                        paramValues = new ArrayList<>(16);
                    }
                    // Column 0 holds category text, and every other column holds numbers.
                    if (i == 0) {
                        if (k <= paramValues.size()) {
                            cell.setCellValue(String.valueOf(paramValues.get(k - 1)));
                        } else {
                            cell.setCellValue("");
                        }
                    } else {
                        if (k <= paramValues.size()) {
                            String paramValue = String.valueOf(paramValues.get(k - 1));
                            // A value such as "45%" is stored as 0.45 and shown with the 0% style.
                            // Other values are parsed as decimals, and missing ones become 0.0 so
                            // the value range has no blanks.
                            if (paramValue.endsWith("%")) {
                                int paramData =
                                        Integer.parseInt(paramValue.substring(0, paramValue.length() - 1));
                                cell.setCellValue(paramData / 100.0);
                                cell.setCellStyle(cellStyle);
                                percentIndex.add(i);
                            } else {
                                cell.setCellValue(Double.parseDouble(paramValue));
                            }
                        } else {
                            cell.setCellValue(0.0);
                        }
                    }
                }
            }
            //重新设置表格区域
            AreaReference areaReference = new AreaReference(new CellReference("A1"),
                    new CellReference(String.valueOf((char) (65 + (maxCol - 1))) + (maxRow + 1)), null);
            // Only relations that are table parts get the new area; other related parts are left
            // alone.
            List<POIXMLDocumentPart> relations = sheet.getRelations();
            relations.forEach(relation -> {
                if (relation instanceof XSSFTable) {
                    ((XSSFTable) relation).setArea(areaReference);
                }
            });
            // 更新图表对应的单元格源
            List<XDDFChartData> chartSeries = chart.getChartSeries();
            for (XDDFChartData chartData : chartSeries) {
                for (int i = 0; i < chartData.getSeriesCount(); i++) {
                    XDDFChartData.Series series = chartData.getSeries(i);
                    // 获取列下标
                    int rowIndex = getCellRowIndex(series.getCategoryData().getFormula());
                    //类别
                    XDDFCategoryDataSource categories = XDDFDataSourcesFactory.fromStringCellRange(sheet,
                            new CellRangeAddress(1, maxRow, rowIndex, rowIndex));
                    //值
                    rowIndex = getCellRowIndex(series.getValuesData().getFormula());
                    XDDFNumericalDataSource<Double> dataSource =
                            XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(1, maxRow, rowIndex, rowIndex));
                    // After this line rowIndex refers to the values column, so the percent check
                    // applies to values, not to categories.
                    if (percentIndex.contains(rowIndex)) {
                        dataSource.setFormatCode("0%");
                    }
                    // 重新设置图表的类别和值
                    series.replaceData(categories, dataSource);
                }
                // Replots once per chart-data group, after all of its series have been replaced.
                chart.plot(chartData);
            }
        }
    }

    /**
     * Returns the zero-based column of the first absolute reference in a formula. For example,
     * Sheet1!$B$2:$B$6 splits on '$' into "Sheet1!", "B", "2:", "B", "6", and 'B' minus 65 gives
     * 1. It returns -1 when the formula has no '$', and it reads a single column letter only.
     */
    private static int getCellRowIndex(String formula) {
        String[] split = formula.split("\\$");
        if (split.length < 2) {
            return -1;
        }
        return split[1].charAt(0) - 65;
    }
}

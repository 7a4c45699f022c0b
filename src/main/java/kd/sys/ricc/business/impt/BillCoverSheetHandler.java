/*
 * Rebuilds an uploaded import workbook row by row into a streaming SXSSF workbook, blanking
 * configured columns and writing the current user into every data row of the sheet named sheet1.
 * handleRow creates each sheet on its first row, sends rows to the data, hidden dropdown or plain
 * writer, and shares cached sheets, styles and column index sets between calls. On the data sheet,
 * row 2 (field keys) must arrive before row 3 (titles) and the data rows after it, because row 2
 * fills the column sets the later rows read. handleDataValidation and handleSheetComments then
 * copy list validations and title comments onto the sheets already built.
 */
package kd.sys.ricc.business.impt;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

/**
 *  单据覆盖字段 SheetHandler
 *
 */
@SuppressWarnings("unchecked,unused,Duplicates")
public class BillCoverSheetHandler extends SheetHandler {

    private static final String KEY_COLOR = "color";

    /**
     * Zero-based index of the title row that users see; its cells get a grey fill, turn red when
     * still marked with an asterisk, and are the only cells that receive comments.
     */
    private static final int FIELDTITLE_ROW_INDEX = 3;

    /**
     * Zero-based row holding field keys, plain or dotted; it decides which columns are blanked,
     * which get user data and which lose the required mark.
     */
    private static final int FIELDNAME_ROW_INDEX = 2;

    private static final int HEAD_ROW_INDEX = 0;

    private static final int FIRSTDATA_ROW_INDEX = 4;

    /**
     * Only rows of the sheet with exactly this name, compared case-sensitively, get title styling
     * and covering.
     */
    private static final String DATA_SHEET_NAME = "sheet1";

    /**
     * A sheet with this name receives unstyled string cells and is hidden once created;
     * validations whose list ends in this sheet's broken #REF! are skipped.
     */
    private static final String DROPDOWN_ITEMS_SHEET_NAME = "dropdown_items_sheet";

    private static final Log log = LogFactory.getLog(BillCoverSheetHandler.class);

    private static final int MAX_COL_COUNT = 16383;

    /**
     * 需要单据覆盖的字段属性集合
     */
    private final List<String> coverProps;

    /**
     * 需要覆盖的列集合
     */
    private final Set<Integer> needCoverCols = new HashSet<>(16);

    /**
     * 单据实体编码
     */
    private final String entityNumber;

    /**
     * 按名称缓存的Sheet
     */
    private final Map<String, SXSSFSheet> sheets = new HashMap<>(16);

    /**
     * Cell styles cached by the key built in getCellStyle, so equal formats reuse one workbook
     * style instead of creating one per cell.
     */
    private final Map<String, CellStyle> styles = new HashMap<>(16);

    /**
     * 字段名称行
     */
    private final Map<String, SXSSFRow> nameRows = new HashMap<>(16);

    /**
     * 当前Excel书
     */
    private SXSSFWorkbook book;

    /**
     * 是否为字典数据Sheet
     */
    private boolean isDropdownItemsSheet = false;

    /**
     * 是否是原始数据Sheet
     */
    private boolean isDataSheet = false;

    /**
     * 当前解析到的行
     */
    private ParsedRow currentParsedRow;

    /**
     * 查询条件必填的字段
     */
    private List<String> conditionMustFields;

    /**
     * 覆盖的用户字段
     */
    private List<String> coverUserFields;

    /**
     * 覆盖用户ID的列
     */
    private Set<Integer> coverUserIdCols = new HashSet<>(16);

    /**
     * 覆盖用户编码的列
     */
    private Set<Integer> coverUserNumCols = new HashSet<>(16);

    /**
     * 覆盖用户名称的列
     */
    private Set<Integer> coverUserNameCols = new HashSet<>(16);

    /**
     * 查询条件必填字段所在的列
     */
    private Set<Integer> modifyMustCols = new HashSet<>(16);

    /**
     * 当前用户ID
     */
    private String currUserId;

    /**
     * 当前用户编码
     */
    private String curUserNum;

    /**
     * 当前用户名称
     */
    private String curUserName;

    /**
     * The book may be null, in which case initSheet creates one on the first row. The current
     * user's id, number and name are loaded once from bos_user for the request's user, so every
     * covered row gets the same values.
     */
    public BillCoverSheetHandler(SXSSFWorkbook book, List<String> coverProps,
        List<String> conditionMustFields, List<String> coverUserFields, String entityNumber) {
        this.book = book;
        this.coverProps = coverProps;
        this.entityNumber = entityNumber;
        this.conditionMustFields = conditionMustFields;
        this.coverUserFields = coverUserFields;
        DynamicObject curUser =
            BusinessDataServiceHelper.loadSingle("bos_user", "id,number,name",
                new QFilter("id", "=", RequestContext.get().getCurrUserId()).toArray());
        this.currUserId = curUser.getString("id");
        this.curUserNum = curUser.getString("number");
        this.curUserName = curUser.getString("name");
        super.setInterrupt(false);
    }

    /**
     * 加载需要覆盖的列索引
     *
     * @param fieldNameRow 表单字段行
     */
    private void loadNeedCoverColIndexes(Row fieldNameRow) {
        // Walks every position up to the last cell of the field-key row and skips gaps. A dotted
        // key such as creator.number is matched by its first segment against covered and must-fill
        // fields, and against user fields with its last segment choosing id, number or name; a
        // plain key is never treated as a user field.
        for (int colIndex = 0; colIndex < fieldNameRow
            .getLastCellNum(); colIndex++) {
            Cell cell = fieldNameRow.getCell(colIndex);
            if (cell == null) {
                continue;
            }
            String fieldName = cell.getStringCellValue();
            if (fieldName.contains(".")) {
                String[] fieldNameSplits = fieldName.split("\\.");
                if (fieldNameSplits.length > 0) {
                    markNeedCoverCol(coverProps, colIndex, fieldNameSplits[0]);
                    markNeedCoverUserCol(colIndex, fieldNameSplits[0],
                        fieldNameSplits[fieldNameSplits.length - 1]);
                    markModifyMustCol(colIndex, fieldNameSplits[0]);
                }
            } else {
                markNeedCoverCol(coverProps, colIndex, fieldName);
                markModifyMustCol(colIndex, fieldName);
            }
        }
    }

    /**
     * 标记需要覆盖的列索引及字段
     *
     * @param coverProps   需要覆盖的字段
     * @param colIndex     待标记的列索引
     * @param colFieldName 字段名称
     */
    private void markNeedCoverCol(List<String> coverProps, int colIndex,
        String colFieldName) {
        // Matching is exact and case-sensitive; duplicate entries add the same index again, which
        // the set absorbs.
        for (String coverProp : coverProps) {
            if (colFieldName.equals(coverProp)) {
                needCoverCols.add(colIndex);
            }
        }
    }

    /**
     * 标记需要覆盖用户的列、字段
     *
     * @param colIndex      列索引
     * @param fieldName     字段
     * @param fieldProperty 字段属性
     */
    private void markNeedCoverUserCol(int colIndex, String fieldName, String fieldProperty) {
        // Only the suffixes id, number and name are recognised; any other property of a user field
        // leaves the column untouched.
        if (coverUserFields.contains(fieldName)) {
            if (StringUtils.equals("id", fieldProperty)) {
                coverUserIdCols.add(colIndex);
            } else if (StringUtils.equals("number", fieldProperty)) {
                coverUserNumCols.add(colIndex);
            } else if (StringUtils.equals("name", fieldProperty)) {
                coverUserNameCols.add(colIndex);
            }
        }
    }

    /**
     * 标记修改条件下的必填字段
     *
     * @param colIndex     列索引
     * @param colFieldName 字段名
     */
    private void markModifyMustCol(int colIndex, String colFieldName) {
        for (String conditionMustField : conditionMustFields) {
            if (colFieldName.equals(conditionMustField)) {
                modifyMustCols.add(colIndex);
            }
        }
    }

    @Override
    public void handleRow(ParsedRow row) {
        // The type flags are set only in initSheet, so they describe the most recently created
        // sheet rather than the sheet of this row; rows are expected to arrive grouped by sheet.
        SXSSFSheet sheet = sheets.get(row.getSheetName());
        if (sheet == null) {
            sheet = initSheet(row.getSheetName());
        }
        this.currentParsedRow = row;
        int currRowNum = currentParsedRow.getRowNum();
        // 数据Sheet
        if (isDataSheet) {
            // The row is written first so that coverBillCreateInfo finds the cells it blanks or
            // overwrites, and can read the keys just written on row 2.
            handleDataSheet(sheet, currRowNum);
            // 覆盖需要覆盖的字段及用户信息
            coverBillCreateInfo(sheet, currRowNum);
            return;

        }
        // 下拉字典数据Sheet
        if (isDropdownItemsSheet) {
            handleDropdownSheet(sheet, currRowNum);
            return;
        }
        handleOtherSheet(sheet, currRowNum);
    }

    /**
     * 初始化Sheet
     *
     * @param sheetName 名称
     */
    private SXSSFSheet initSheet(String sheetName) {
        if (book == null) {
            // Keeps at most 3000 rows in memory; SXSSF flushes older rows to disk.
            book = new SXSSFWorkbook(3000);
        }
        SXSSFSheet sheet = book.createSheet(sheetName);

        // 第一个sheet页首列宽度设置为10000
        if (sheets.isEmpty()) {
            sheet.setColumnWidth(0, 10000);
        }
        isDropdownItemsSheet = DROPDOWN_ITEMS_SHEET_NAME.equals(sheetName);
        if (isDropdownItemsSheet) {
            // The dictionary sheet stays in the file but is hidden from view.
            int sheetIndex = book.getSheetIndex(DROPDOWN_ITEMS_SHEET_NAME);
            sheet.getWorkbook().setSheetHidden(sheetIndex, true);
        }
        // Both flags are recomputed for each new sheet, so a sheet with any other name clears them
        // and goes through handleOtherSheet.
        isDataSheet = DATA_SHEET_NAME.equals(sheetName);
        sheets.put(sheetName, sheet);
        return sheet;
    }

    /**
     * 处理数据（实际数据） Sheet
     *
     * @param sheet      Sheet
     * @param currRowNum 行号
     */
    private void handleDataSheet(SXSSFSheet sheet, int currRowNum) {
        SXSSFRow curRow = getRow(sheet, currRowNum);
        // Each cell takes the JSON style of its column; on the title row that style object is
        // changed in place before it is applied.
        for (Entry<Integer, String> entry : currentParsedRow
            .getData().entrySet()) {
            JSONObject styleObj = (JSONObject) currentParsedRow.getStyles().get(entry.getKey());
            int cellIndex = entry.getKey();
            SXSSFCell cell = curRow.createCell(cellIndex);
            String value = entry.getValue();
            // 如果是字段名
            if (currRowNum == FIELDTITLE_ROW_INDEX) {
                styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                // 标题行需要显示为红色的时候
                // 修改模式下，对于必填项的字段，去掉星号标识
                if (modifyMustCols.contains(cellIndex) && value.startsWith("*")) {
                    value = value.replaceFirst("\\*", "");
                }
                // Example: in a must-fill column "*Name" becomes "Name" and keeps its default
                // colour; in any other column "*Code" keeps the star and is drawn in red.
                if (value.startsWith("*")) {
                    styleObj.put(KEY_COLOR, IndexedColors.RED.getIndex());
                }
                // 重新设置列宽
                Map<String, Object> colProperty = (Map<String, Object>) getColHolder()
                    .getColProperty().get(cellIndex);
                // Width starts at 0 and is taken from the column holder only when its colWidth
                // parses as a number, so a missing or text value passes 0 to calcColumnWidth.
                double colWidth = 0d;
                if (colProperty != null && NumberUtils.isParsable(
                    String.valueOf(colProperty.get("colWidth")))) {
                    colWidth = Double
                        .parseDouble(String.valueOf(colProperty.get("colWidth")));
                }
                sheet.setColumnWidth(cellIndex,
                    ImportHelper.calcColumnWidth(value, 0, colWidth));
            }
            setCellVal(cell, value, styleObj);
        }
    }

    /**
     * 覆盖创建信息
     *
     * @param sheet      Sheet
     * @param currRowNum 行号，如果大于表头行号
     */
    private void coverBillCreateInfo(SXSSFSheet sheet, int currRowNum) {

        SXSSFRow sxssfRow = getRow(sheet, currRowNum);
        // Rows after the title row are data rows and are covered; the title row is stored for
        // comment placement, and the key row loads the column sets. Row 2 must therefore be
        // handled before any data row, or nothing is covered.
        if (currRowNum > FIELDTITLE_ROW_INDEX) {
            cover(sxssfRow);
            return;
        }
        // 字段标题行
        if (currRowNum == FIELDTITLE_ROW_INDEX) {
            nameRows.put(sheet.getSheetName(), sxssfRow);
        }
        if (currRowNum == FIELDNAME_ROW_INDEX) {
            loadNeedCoverColIndexes(sxssfRow);
        }
    }

    /**
     * 处理下拉字典表
     *
     * @param sheet      Sheet
     * @param currRowNum 行号
     */
    private void handleDropdownSheet(SXSSFSheet sheet, int currRowNum) {
        // Every value is written as a string with no style, so numbers in the dictionary stay
        // text.
        for (Entry<Integer, String> entry : currentParsedRow.getData().entrySet()) {
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(entry.getKey());
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
        }
    }

    /**
     * 处理其他Sheet
     *
     * @param sheet Sheet
     */
    private void handleOtherSheet(SXSSFSheet sheet, int currRowNum) {
        // Values and styles are copied as given, with no covering or title handling.
        for (Entry<Integer, String> entry : currentParsedRow.getData().entrySet()) {
            Integer key = entry.getKey();
            JSONObject styleObj = (JSONObject) currentParsedRow.getStyles().get(key);
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(key);
            String value = entry.getValue();
            setCellVal(cell, value, styleObj);
        }
    }

    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        // Sheets are looked up among those already built, so handleRow must have run for each
        // sheet a validation names.
        for (CellValidation validation : cellValidations) {
            SXSSFSheet sheet = sheets.get(validation.getSheetName());
            DataValidationHelper helper = sheet.getDataValidationHelper();
            String refValidation = validation.getValidation();
            // Validations with no formula, or whose list points at a broken reference on the
            // dropdown sheet, are dropped.
            if (refValidation == null || refValidation.endsWith(DROPDOWN_ITEMS_SHEET_NAME + "!#REF!")) {
                continue;
            }
            // A range such as "B5:B100 D5" is split on spaces into parts; each part is split at
            // the colon into cell references that splitRange turns into numbers.
            String[] rangeStrs = validation.getRange().toUpperCase().split(" ");
            if (rangeStrs.length > 0) {
                for (String rg : rangeStrs) {
                    List<Integer> ranges = splitRange(rg.split(":"));
                    int rangeSize = ranges.size();
                    CellRangeAddressList addressList = null;
                    // splitRange marks a bad column with -1 and may return a short list after a
                    // parse error; such a part is skipped, as is any list size other than 2 or 4.
                    if (!ranges.contains(-1)) {
                        if (rangeSize == 2) {
                            // 行从0开始 ，To：规则最大限制为16384
                            addressList = new CellRangeAddressList(ranges.get(1) - 1,
                                ranges.get(1) - 1, ranges.get(0), Math.min(16383, ranges.get(0)));
                        } else if (rangeSize == 4) {
                            // Example: B5:B100 gives [1, 5, 1, 100], which becomes rows 4 to 99 in
                            // column 1; rows are shifted to zero-based, columns already are, and
                            // only the end column is clamped to 16383.
                            addressList = new CellRangeAddressList(ranges.get(1) - 1,
                                ranges.get(3) - 1, ranges.get(0), Math.min(16383, ranges.get(2)));
                        }
                        if (addressList != null) {
                            DataValidationConstraint constraint = helper
                                .createFormulaListConstraint(validation.getValidation());
                            DataValidation dataValidation = helper
                                .createValidation(constraint, addressList);
                            // XSSF validations also show an error box when an invalid value is
                            // entered.
                            if (dataValidation instanceof XSSFDataValidation) {
                                dataValidation.setSuppressDropDownArrow(true);
                                dataValidation.setShowErrorBox(true);
                            } else {
                                dataValidation.setSuppressDropDownArrow(false);
                            }
                            sheet.addValidationData(dataValidation);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        // 批注数据处理
        if (!comments.isEmpty()) {
            // Only sheets whose title row was stored in nameRows get comments, which limits this
            // to the data sheet.
            for (Entry<String, CommentsTable> entry : comments
                .entrySet()) {
                String sheetName = entry.getKey();
                SXSSFSheet sheet = book.getSheet(sheetName);
                SXSSFRow row = nameRows.get(entry.getKey());
                if (row == null) {
                    continue;
                }
                SXSSFDrawing drawing = sheet.createDrawingPatriarch();
                CommentsTable commentsTable = entry.getValue();
                Iterator<CellAddress> cellAddresses = commentsTable
                    .getCellAddresses();
                while (cellAddresses.hasNext()) {
                    CellAddress addr = cellAddresses.next();
                    Cell cell = row.getCell(addr.getColumn());
                    if (cell == null) {
                        continue;
                    }
                    XSSFComment comment = commentsTable
                        .findCellComment(addr);
                    //暂只对字段名行进行处理。所有的字段说明都在索引为 FIELDTITLE_ROW_INDEX 的行
                    if (comment.getRow() != FIELDTITLE_ROW_INDEX) {
                        continue;
                    }
                    // The anchor runs from the comment's column on the title row to two columns
                    // further right and row 5.
                    Comment cellComment = drawing
                        .createCellComment(new XSSFClientAnchor(0,
                            0, 0, 0,
                            (short) comment
                                .getColumn(),
                            FIELDTITLE_ROW_INDEX,
                            (short) comment.getColumn()
                                + 2,
                            5));
                    cellComment.setString(comment.getString());
                    cell.setCellComment(cellComment);
                }
            }
            // The caller's map is emptied after copying, so a second call with the same map adds
            // nothing.
            comments.clear();
        }
    }

    /**
     * 拆分范围
     *
     * @param subRanges 子范围
     */
    private List<Integer> splitRange(String[] subRanges) {
        // Each part yields two numbers, a zero-based column and a one-based row; on any error the
        // error is logged and the numbers read so far are returned.
        List<Integer> ranges = new ArrayList<>();
        try {
            for (String subRange : subRanges) {
                int j = 0;
                // Scanning starts at index 1, so the first character always counts as a column
                // letter, and letters end at the first character outside A to Z. Example: "AB12"
                // stops at k=2, giving column 27 and row 12.
                int k = 1;
                int len = subRange.length();
                while (k < len) {
                    char c = subRange.charAt(k);
                    if (c < 'A' || c > 'Z') {
                        break;
                    }
                    k++;
                }
                ranges.add(charsToNumber(subRange.substring(j, k)));
                // A part with no digits, such as a bare column, throws here and ends the loop.
                ranges.add(Integer.parseInt(subRange.substring(k)));
            }
        } catch (Throwable e) {
            log.error("splitRange 发生异常", e);
        }
        return ranges;
    }

    /**
     * 列字母转为从0开始的列索引
     *
     * @param letter 列字母
     */
    private int charsToNumber(String letter) {
        if (letter == null || letter.isEmpty()) {
            return -1;
        }
        String upperLetter = letter.toUpperCase();
        // check legality
        if (!upperLetter.matches("[A-Z]+")) {
            return -1;
        }
        // Each letter counts A=1 to Z=26 at powers of 26, and the sum is reduced by one. Example:
        // "AA" sums 1 + 1*26 = 27 and returns 26; a sum above Integer.MAX_VALUE returns -1.
        long num = 0L;
        long base = 1L;
        for (int i = upperLetter.length() - 1; i >= 0; i--) {
            char ch = upperLetter.charAt(i);
            num += (ch - 'A' + 1) * base;
            base *= 26;
            if (num > Integer.MAX_VALUE) {
                return -1;
            }
        }
        return (int) (num - 1);
    }

    /**
     * 设置单元格样式和值
     *
     * @param cell     单元格
     * @param val      值
     * @param styleObj 样式
     */
    private void setCellVal(SXSSFCell cell, String val, JSONObject styleObj) {
        cell.setCellStyle(getCellStyle(styleObj));
        // With any non-blank fmt the value is stored as a number when BigDecimal can parse it,
        // otherwise as text; example: "12.50" becomes 12.5 and "N/A" stays text. Without fmt the
        // value is always text, which matches the "@" default in getCellStyle.
        String fmt = styleObj.getString("fmt");
        if (StringUtils.isNotBlank(fmt)) {
            try {
                cell.setCellValue(new BigDecimal(val).doubleValue());
            } catch (Throwable e) {
                cell.setCellValue(val);
            }
        } else {
            cell.setCellValue(val);
        }
    }

    /**
     * 获取行
     *
     * @param sheet 表单
     * @param r     行号
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int r) {
        // Reuses the row while it is still in memory or creates it, so handleDataSheet and
        // coverBillCreateInfo work on the same row object.
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * 获取样式信息
     *
     * @param style 样式
     */
    private CellStyle getCellStyle(JSONObject style) {
        // A missing fmt defaults to "@", the text format. All four properties are folded into one
        // key, so fmt "0.00", bg 5, no colour and align center give "0.00_-_5_-_null_-_center"; a
        // null prints as null and still forms its own key.
        String fmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort(KEY_COLOR);

        // 借助字符串来标识样式信息
        String styleStr = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        CellStyle cellStyle = styles.get(styleStr);
        // A style, data format and font are created only on a cache miss; a fill is set only when
        // bg is present and a font only when a colour is present.
        if (cellStyle == null) {
            cellStyle = book.createCellStyle();
            styles.put(styleStr, cellStyle);
            cellStyle.setDataFormat(book.createDataFormat().getFormat(fmt));
            if (bg != null) {
                cellStyle.setFillForegroundColor(bg);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            if (color != null) {
                Font font = book.createFont();
                font.setColor(color);
                cellStyle.setFont(font);
            }
            cellStyle.setAlignment(getAlignment(align));
        }
        return cellStyle;
    }

    /**
     * 获取水平对齐方式
     *
     * @param align 对齐方式
     * @return {@link HorizontalAlignment}
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            // Matches the enum name ignoring case, e.g. "center" gives CENTER; null or an unknown
            // name falls back to GENERAL through the caught exception.
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * 覆盖数据
     *
     * @param curRow 待覆盖数据的行
     */
    private void cover(SXSSFRow curRow) {
        // 将行数据覆盖为空
        for (int col : needCoverCols) {
            // Only cells the row already has are blanked, and the column set is empty if row 2 was
            // never seen. User values are written after blanking, so a column in both sets ends up
            // holding the user value.
            Cell cell = curRow.getCell(col);
            if (cell != null) {
                cell.setBlank();
            }
        }
        // 覆盖用户ID
        coverUser(curRow, coverUserIdCols, currUserId);
        // 覆盖用户编码
        coverUser(curRow, coverUserNumCols, curUserNum);
        // 覆盖用户名称
        coverUser(curRow, coverUserNameCols, curUserName);
    }

    /**
     * 覆盖用户信息
     *
     * @param curRow   行
     * @param cols     覆盖列
     * @param coverVal 覆盖值
     */
    private void coverUser(SXSSFRow curRow, Set<Integer> cols, String coverVal) {
        // A column with no cell in this row is left empty rather than created.
        for (int coverCol : cols) {
            Cell cell = curRow.getCell(coverCol);
            if (cell != null) {
                cell.setCellValue(coverVal);
            }
        }
    }

}

// Stand-in for the Kingdee platform's sheet handler of the import engine: a SAX handler that reads a sheet row by row.
package kd.bos.impt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the sheet XML that ExcelReader parses: each row goes to handleRow with its cell texts (shared strings resolved)
 * and cell styles (JSON: fmt, align, bg); at the end of the sheet its data validations go to handleDataValidation and the
 * comments added for it to handleSheetComments.
 */
public abstract class SheetHandler extends DefaultHandler {

    private SharedStringsTable sharedStringsTable;
    private StylesTable stylesTable;
    private Set<String> sheetNames = new HashSet<>();
    private String sheetName;
    private final Map<String, CommentsTable> sheetComments = new HashMap<>();
    private boolean interrupt;
    private final ColHolder colHolder = new ColHolder();

    private ParsedRow row;
    private int col;
    private String cellType;
    private String cellStyle;
    private final StringBuilder text = new StringBuilder();
    private boolean inText;
    private final Set<CellValidation> validations = new HashSet<>();
    private CellValidation validation;

    public abstract void handleRow(ParsedRow row);

    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    public void handleSheetComments(Map<String, CommentsTable> comments) {
    }

    public void setSharedStringsTable(SharedStringsTable sharedStringsTable) {
        this.sharedStringsTable = sharedStringsTable;
    }

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    public void setSheetNames(Set<String> sheetNames) {
        this.sheetNames = sheetNames;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void addSheetComments(String sheetName, CommentsTable comments) {
        sheetComments.put(sheetName, comments);
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public ColHolder getColHolder() {
        return colHolder;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (qName) {
            case "row":
                row = new ParsedRow(sheetName, Integer.parseInt(attributes.getValue("r")) - 1);
                col = -1;
                break;
            case "c":
                String ref = attributes.getValue("r");
                col = ref == null ? col + 1 : colIndex(ref);
                cellType = attributes.getValue("t");
                cellStyle = attributes.getValue("s");
                text.setLength(0);
                break;
            case "v":
            case "t":
            case "formula1":
                inText = true;
                break;
            case "col":
                Map<String, Object> colProperty = new HashMap<>();
                colProperty.put("colWidth", attributes.getValue("width"));
                for (int i = Integer.parseInt(attributes.getValue("min")); i <= Integer.parseInt(attributes.getValue("max")); i++) {
                    colHolder.colProperty.put(i - 1, colProperty);
                }
                break;
            case "dataValidation":
                validation = new CellValidation(sheetName, attributes.getValue("sqref"));
                text.setLength(0);
                break;
            default:
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inText) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        switch (qName) {
            case "v":
            case "t":
                inText = false;
                break;
            case "c":
                row.data.put(col, cellText());
                row.styles.put(col, cellStyle());
                break;
            case "row":
                handleRow(row);
                break;
            case "formula1":
                inText = false;
                validation.validation = text.toString();
                break;
            case "dataValidation":
                validations.add(validation);
                break;
            case "worksheet":
                handleDataValidation(new HashSet<>(validations));
                validations.clear();
                handleSheetComments(sheetComments);
                colHolder.colProperty.clear();
                break;
            default:
        }
    }

    private String cellText() {
        String value = text.toString();
        if ("s".equals(cellType) && !value.isEmpty()) {
            return sharedStringsTable.getItemAt(Integer.parseInt(value)).getString();
        }
        if ("b".equals(cellType)) {
            return "1".equals(value) ? "TRUE" : "FALSE";
        }
        return value;
    }

    private JSONObject cellStyle() {
        JSONObject style = new JSONObject();
        if (cellStyle == null || stylesTable == null) {
            return style;
        }
        XSSFCellStyle xssfStyle = stylesTable.getStyleAt(Integer.parseInt(cellStyle));
        String fmt = xssfStyle.getDataFormatString();
        if (fmt != null && !"General".equals(fmt)) {
            style.put("fmt", fmt);
        }
        if (xssfStyle.getAlignment() != HorizontalAlignment.GENERAL) {
            style.put("align", xssfStyle.getAlignment().name().toLowerCase());
        }
        if (xssfStyle.getFillPattern() == FillPatternType.SOLID_FOREGROUND) {
            style.put("bg", xssfStyle.getFillForegroundColor());
        }
        return style;
    }

    /** the 0-based column of a cell reference such as AB12 */
    private static int colIndex(String ref) {
        int index = 0;
        for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
            index = index * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
        }
        return index - 1;
    }

    /** a row of a sheet: the cell texts and cell styles by 0-based column */
    public static class ParsedRow {

        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data = new LinkedHashMap<>();
        private final Map<Integer, Object> styles = new LinkedHashMap<>();

        public ParsedRow(String sheetName, int rowNum) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, Object> getStyles() {
            return styles;
        }
    }

    /** a data validation of a sheet: its cell range (e.g. "B5:B100") and its list formula */
    public static class CellValidation {

        private final String sheetName;
        private final String range;
        private String validation;

        public CellValidation(String sheetName, String range) {
            this.sheetName = sheetName;
            this.range = range;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getRange() {
            return range;
        }

        public String getValidation() {
            return validation;
        }
    }

    /** the column properties of the sheet being read (colWidth by 0-based column) */
    public static class ColHolder {

        private final Map<Integer, Object> colProperty = new HashMap<>();

        public Map<Integer, Object> getColProperty() {
            return colProperty;
        }
    }
}

// Stand-in for the Kingdee platform's import helper: the column width of an import template's title cell.
package kd.bos.form.plugin.impt;

import java.nio.charset.Charset;

public final class ImportHelper {

    /** Excel's widest column, in 1/256 of a character */
    private static final int MAX_WIDTH = 255 * 256;

    private ImportHelper() {
    }

    /**
     * the width (1/256 of a character) that shows the text: two for a wide (Chinese) character, one for the others,
     * plus the extra characters and a margin of two, and no narrower than the template's width (characters)
     */
    public static int calcColumnWidth(String value, int extraChars, double colWidth) {
        int chars = value == null ? 0 : value.getBytes(Charset.forName("GBK")).length;
        double width = Math.max((chars + extraChars + 2) * 256d, colWidth * 256d);
        return (int) Math.min(MAX_WIDTH, width);
    }
}

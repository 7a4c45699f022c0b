/*
 * Reads an xlsx workbook from a stream by feeding each sheet's XML through a SAX parser into a
 * caller-supplied SheetHandler. read copies the stream to a temp file and opens it as a package.
 * It gives the handler the shared strings, the styles and every non-blank sheet name before any
 * sheet is parsed. A ReaderWay then decides for each sheet whether to parse it and whether to stop
 * the loop. The package is reverted and the temp file deleted in finally, whether reading succeeds
 * or throws.
 */
package kd.sys.ricc.business.impt;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.FileUtils;

import org.apache.poi.openxml4j.opc.OPCPackage;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * excel导入源文件处理，使用sax
 * 支持xlsx格式文件
 *
 */
public class ExcelReader {

    private static final Log log = LogFactory.getLog(kd.bos.impt.ExcelReader.class);

    /**
     * Uses isValid false, so sheets go through CommonReaderWay.
     */
    public void read(InputStream in, SheetHandler sheetHandler) throws Exception {
        this.read(in, sheetHandler, false);

    }

    public void read(InputStream in, SheetHandler sheetHandler, boolean isValid) throws Exception {
        File tempFile = null;
        OPCPackage pkg = null;
        try {
            // The package is opened from a file copy of the stream, and finally removes that copy.
            tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");

            FileUtils.copyInputStreamToFile(in, tempFile);
            pkg = OPCPackage.open(tempFile);
            XSSFReader r = new XSSFReader(pkg);

            // With the read-only table turned off, POI returns a full SharedStringsTable, which is
            // the type the cast on the next line expects.
            r.setUseReadOnlySharedStringsTable(false);
            sheetHandler.setSharedStringsTable((SharedStringsTable) r.getSharedStringsTable());

            sheetHandler.setStylesTable(r.getStylesTable());

            XMLReader parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
            // These features stop the parser from resolving external entities declared in sheet
            // XML.
            parser.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            parser.setContentHandler(sheetHandler);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();

            // This first pass only collects names, skipping blank ones, so the handler knows every
            // sheet name before parsing starts.
            Set<String> sheetNames = new HashSet<>(16);
            while (sheets.hasNext()) {
                sheets.next();
                if (StringUtils.isNotBlank(sheets.getSheetName())) {
                    sheetNames.add(sheets.getSheetName());
                }
            }
            sheetHandler.setSheetNames(sheetNames);
            // The first pass used up the iterator, so a fresh one is fetched. The reader ways read
            // the current sheet's name and comments from this second iterator.
            sheets = (XSSFReader.SheetIterator) r.getSheetsData();

            ReaderWay readerWay = new CommonReaderWay(sheetHandler, parser, sheets);

            if (isValid) {
                readerWay = new SensitiveReaderWay(sheetHandler, parser, sheets);
            }

            while (sheets.hasNext()) {
                InputStream sheet = sheets.next();
                String sheetName = sheets.getSheetName();
                readerWay.handle(sheet, sheetName);
                // With CommonReaderWay a blank-named sheet also ends the loop, because interrupt
                // returns true for it.
                if (readerWay.interrupt(sheet, sheetName)) {
                    break;
                }
            }
        } finally {
            if (pkg != null) {
                // revert closes the package without saving anything back to the temp file.
                pkg.revert();
            }
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Parses every sheet that has a non-blank name and stops once the handler reports an
     * interrupt.
     */
    class CommonReaderWay implements ReaderWay{

        protected SheetHandler sheetHandler;
        protected XMLReader parser;
        protected XSSFReader.SheetIterator sheets;

        public CommonReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            this.sheetHandler = sheetHandler;
            this.parser = parser;
            this.sheets = sheets;
        }

        @Override
        public void handle(InputStream sheet, String sheetName) throws Exception {
            InputSource sheetSource = new InputSource(sheet);
            // The sheet name and comments are set on the handler before parse, because parse
            // drives the handler's callbacks for this sheet.
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                sheetHandler.setSheetName(sheets.getSheetName());
                Comments comments = sheets.getSheetComments();
                if (comments != null) {
                    sheetHandler.addSheetComments(sheets.getSheetName(), (CommentsTable) comments);
                }
                parser.parse(sheetSource);
            }
        }

        @Override
        public boolean interrupt(InputStream sheet, String sheetName) {
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                return sheetHandler.isInterrupt();
            }
            return true;
        }
    }


    /**
     * 拥有脱敏字段的导入模板，
     * 只需要读取第一个sheet和名为sensitive_fields_sheet的sheet。
     */
    class SensitiveReaderWay extends CommonReaderWay{

        /**
         * Counts calls to handle, so the first sheet is always parsed whatever its name.
         */
        private int count = 0;
        public SensitiveReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            super(sheetHandler, parser, sheets);
        }

        @Override
        public void handle(InputStream sheet, String sheetName) throws Exception {
            // For sheets A, B and sensitive_fields_sheet: A is parsed because count was 0, B is
            // skipped, and the third is parsed because of its name.
            if (count++ == 0 || (StringUtils.isNotBlank(sheetName) && StringUtils.equals(sheetName, "sensitive_fields_sheet"))) {
                try {
                    super.handle(sheet, sheetName);
                }catch (KDException e){
                    log.error(e);
                    ErrorCode errorCode = e.getErrorCode();
                    if(errorCode != null && StringUtils.equals(errorCode.getCode(),"NEXT_SHEET")){
                        return;
                    }
                    throw e;
                }
            }
        }

        @Override
        public boolean interrupt(InputStream sheet, String sheetName) {
            // Always false, so the loop visits every sheet.
            return false;
        }

    }

    /**
     * Called once per sheet in order: first handle, then interrupt to decide whether reading
     * stops.
     */
    interface ReaderWay{
        void handle(InputStream sheet, String sheetName) throws Exception;
        boolean interrupt(InputStream sheet, String sheetName);
    }
}

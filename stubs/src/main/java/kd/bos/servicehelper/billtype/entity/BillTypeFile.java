// Stand-in for the Kingdee platform's exported bill type: a file name and its SQL lines.
package kd.bos.servicehelper.billtype.entity;

import java.util.ArrayList;
import java.util.List;

public class BillTypeFile {

    private String fileName;
    private List<String> fileContent = new ArrayList<>();

    public String getFileName() {
        return fileName;
    }

    public List<String> getFileContent() {
        return fileContent;
    }
}

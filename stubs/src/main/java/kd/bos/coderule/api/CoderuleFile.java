// Stand-in for the Kingdee platform's exported coding rule: a file name and its SQL lines.
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

public class CoderuleFile {

    private String fileName;
    private List<String> fileContent = new ArrayList<>();

    public String getFileName() {
        return fileName;
    }

    public List<String> getFileContent() {
        return fileContent;
    }
}

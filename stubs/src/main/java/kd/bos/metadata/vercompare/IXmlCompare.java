// Stand-in for the Kingdee platform's comparer of two metadata XMLs.
package kd.bos.metadata.vercompare;

import java.util.List;

public interface IXmlCompare {

    /** the diff of the base (older) and the current (newer) XML as tree nodes; onlyDiff leaves out what did not change */
    List<DcTreeNode> compareToNode(String baseXml, String currXml, boolean onlyDiff);
}

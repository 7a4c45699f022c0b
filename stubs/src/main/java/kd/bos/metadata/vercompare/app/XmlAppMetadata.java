// Stand-in for the Kingdee platform's comparer of app metadata XMLs: the diff, and the app's number and name read from the XML.
package kd.bos.metadata.vercompare.app;

import java.util.List;

import org.w3c.dom.Element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.vercompare.DcTreeNode;
import kd.bos.metadata.vercompare.DcTreeNodeUtil;
import kd.bos.metadata.vercompare.IXmlCompare;
import kd.bos.metadata.vercompare.XmlFormMetadata;

public class XmlAppMetadata implements IXmlCompare {

    private final XcAppMetadata app = new XcAppMetadata();

    @Override
    public List<DcTreeNode> compareToNode(String baseXml, String currXml, boolean onlyDiff) {
        Element root = DcTreeNodeUtil.parse(currXml == null || currXml.trim().isEmpty() ? baseXml : currXml);
        AppMetadata metadata = new AppMetadata();
        metadata.setNumber(DcTreeNodeUtil.value(root, "Number") == null ? DcTreeNodeUtil.value(root, "Key") : DcTreeNodeUtil.value(root, "Number"));
        metadata.setName(new LocaleString(DcTreeNodeUtil.value(root, "Name")));
        app.serializer.appMetadata = metadata;
        return DcTreeNodeUtil.compare(baseXml, currXml, onlyDiff);
    }

    public XcAppMetadata getXcAppMetadata() {
        return app;
    }

    /** the compared app */
    public static class XcAppMetadata {
        private final Serializer serializer = new Serializer();

        public Serializer getBaseSerializer() {
            return serializer;
        }
    }

    /** the app's metadata as read from the XML */
    public static class Serializer {
        private AppMetadata appMetadata;

        public AppMetadata getAppMetadata() {
            return appMetadata;
        }

        public XmlFormMetadata.DesignMetaL getDesignAppMetaL() {
            return new XmlFormMetadata.DesignMetaL(appMetadata.getName().toString(), appMetadata.getNumber());
        }
    }
}

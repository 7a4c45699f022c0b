// Stand-in for the Kingdee platform's factory of metadata XML comparers.
package kd.bos.metadata.vercompare;

import kd.bos.metadata.vercompare.app.XmlAppMetadata;

public final class XmlCompareFactory {

    private XmlCompareFactory() {
    }

    /** XmlFormMetadata (a form's metadata) or XmlAppMetadata (an app's) */
    public static IXmlCompare get(String type) {
        if ("XmlFormMetadata".equals(type)) {
            return new XmlFormMetadata();
        }
        if ("XmlAppMetadata".equals(type)) {
            return new XmlAppMetadata();
        }
        throw new IllegalArgumentException("unknown metadata comparer: " + type);
    }
}

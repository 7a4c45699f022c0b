// Stand-in for the Kingdee platform's app metadata: the app's row of bos_devportal_bizapp; the stand-in keeps no extension apps, inheritance, industries or function packets.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.AbstractMetadata;

public class AppMetadata extends AbstractMetadata {

    private String number;
    private String bizCloudID;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBizCloudID() {
        return bizCloudID;
    }

    public void setBizCloudID(String bizCloudID) {
        this.bizCloudID = bizCloudID;
    }

    /** "2" for an extension app; the stand-in's app table has no development type, so null */
    public String getDevType() {
        return null;
    }

    /** the app an extension app extends; none in the stand-in */
    public String getMasterId() {
        return null;
    }

    /** the ids of the apps this app inherits, comma separated; none in the stand-in */
    public String getInheritPath() {
        return null;
    }

    /** the industry (bos_devp_industry) of the app; none in the stand-in */
    public String getIndustryId() {
        return null;
    }

    /** the app's function packets (business units); none in the stand-in */
    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return new ArrayList<>();
    }
}

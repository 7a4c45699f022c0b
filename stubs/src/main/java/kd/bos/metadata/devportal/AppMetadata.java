// Stand-in for the Kingdee platform's app metadata: the app's row of bos_devportal_bizapp and its function packets (bos_devportal_bizunit); no inheritance.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.AbstractMetadata;

public class AppMetadata extends AbstractMetadata {

    private String number;
    private String bizCloudID;
    private String devType;
    private String masterId;
    private String industryId;
    private List<AppFunctionPacketElement> functionPackets = new ArrayList<>();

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

    /** "2" for an extension app */
    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    /** the app an extension app extends */
    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    /** the ids of the apps this app inherits, comma separated; none in the stand-in */
    public String getInheritPath() {
        return null;
    }

    /** the industry (bos_devp_industry) of the app, or null */
    public String getIndustryId() {
        return industryId;
    }

    public void setIndustryId(String industryId) {
        this.industryId = industryId;
    }

    /** the app's function packets (business units) */
    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return functionPackets;
    }

    public void setAppFunctionPackets(List<AppFunctionPacketElement> functionPackets) {
        this.functionPackets = functionPackets;
    }
}

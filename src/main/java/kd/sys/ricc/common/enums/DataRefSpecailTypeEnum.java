/*
 * Maps a data-reference type string to the query service that handles it. The only registered type
 * is ai_vchtemplate.
 */
package kd.sys.ricc.common.enums;

import kd.sys.ricc.business.dataref.IDataRefQueryBusiness;
import kd.sys.ricc.business.dataref.VchtemplateRefQueryBusinessImpl;

import org.apache.commons.lang.StringUtils;

public enum DataRefSpecailTypeEnum {

    /**
     * The service instance is built once when the enum loads and is shared by every lookup.
     */
    AI_VCHTEMPLATE("ai_vchtemplate",new VchtemplateRefQueryBusinessImpl());


    private String type;
    private IDataRefQueryBusiness dataRefQueryBusiness;

    DataRefSpecailTypeEnum(String type,IDataRefQueryBusiness dataRefQueryBusiness){
        this.type=type;
        this.dataRefQueryBusiness=dataRefQueryBusiness;
    }

    public String getType(){
        return this.type;
    }

    public IDataRefQueryBusiness getDataRefQueryBusiness(){
        return this.dataRefQueryBusiness;
    }

    /**
     * Scans the constants with a null-safe comparison. "ai_vchtemplate" returns the shared
     * voucher-template instance, while null or any unregistered type returns null, which callers
     * must handle.
     */
    public static IDataRefQueryBusiness getServiceByType(String type){
        for (DataRefSpecailTypeEnum dataRefSpecailTypeEnum :values()){
            if(StringUtils.equals(dataRefSpecailTypeEnum.getType(),type)){
                return dataRefSpecailTypeEnum.getDataRefQueryBusiness();
            }
        }
        return null;
    }

}

/*
 * Looks up the data-obtaining service for a type string. The only registered type is meta_log,
 * whose metadata-log service instance is created once when the enum loads and returned by every
 * lookup.
 */
package kd.sys.ricc.common.enums;

import kd.sys.ricc.api.IRiccObtainDataService;
import kd.sys.ricc.api.service.RiccObtainMetaLogDataServiceImpl;

import org.apache.commons.lang.StringUtils;

public enum RiccObtainDataServiceEnum {

    META_LOG("meta_log",new RiccObtainMetaLogDataServiceImpl());
    /**
     * type 标识，唯一
     * riccObtainDataService 实际处理类
     */
    private String type;
    private IRiccObtainDataService riccObtainDataService;

    RiccObtainDataServiceEnum(String type,IRiccObtainDataService riccObtainDataService){
        this.type=type;
        this.riccObtainDataService=riccObtainDataService;
    }

    public String getType(){
        return this.type;
    }

    public IRiccObtainDataService getRiccObtainDataService(){
        return this.riccObtainDataService;
    }

    /**
     * Linear scan with a null-safe compare. "meta_log" yields the shared service, while null or an
     * unknown type yields null, so callers need a null check.
     */
    public static IRiccObtainDataService getServiceByType(String type){
        for (RiccObtainDataServiceEnum riccObtainDataServiceEnum:values()){
            if(StringUtils.equals(riccObtainDataServiceEnum.getType(),type)){
                return riccObtainDataServiceEnum.getRiccObtainDataService();
            }
        }
        return null;
    }
}

/*
 * Associates two entity names with a target property name and a comma-separated string of property
 * names. Each value can be retrieved by entity name, with null for names not listed.
 */
package kd.sys.ricc.common.enums;

import org.apache.commons.lang.StringUtils;

public enum SelfDependenceEnum {
    BD_SUPPLIER("bd_supplier","number","deliversupplierid,invoicesupplierid,receivingsupplierid"),
    BD_CUSTOMER("bd_customer","number","invoicecustomerid,paymentcustomerid,delivercustomerid");


    private String entityName;

    private String props;

    private String targetProp;

    /**
     * The second argument is targetProp and the third is props, the reverse of the field order. In
     * BD_SUPPLIER, "number" is the target and the three supplier id names are props.
     */
    SelfDependenceEnum(String entityName,String targetProp,String props){
        this.entityName=entityName;
        this.props=props;
        this.targetProp=targetProp;
    }

    public String getEntityName(){
        return this.entityName;
    }

    public String getProps(){
        return this.props;
    }

    public String getTargetProp(){
        return this.targetProp;
    }

    /**
     * Returns the whole comma-joined string without splitting it. For example, "bd_supplier" gives
     * "deliversupplierid,invoicesupplierid,receivingsupplierid".
     */
    public static String getPropsByEntityName(String entityName) {
        for (SelfDependenceEnum selfDependenceEnum : values()) {
            if (StringUtils.equals(selfDependenceEnum.getEntityName(), entityName)) {
                return selfDependenceEnum.getProps();
            }
        } return null;
    }

    /**
     * Same scan as above but returns the target property, which is "number" for both listed
     * entities.
     */
    public static String getTargetPropByEntityName(String entityName) {
        for (SelfDependenceEnum selfDependenceEnum : values()) {
            if (StringUtils.equals(selfDependenceEnum.getEntityName(), entityName)) {
                return selfDependenceEnum.getTargetProp();
            }
        } return null;
    }
}

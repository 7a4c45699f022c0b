// Stand-in for the Kingdee platform's base-data field: the entity it references.
package kd.bos.entity.property;

public interface IBasedataField {

    String getBaseEntityId();
}

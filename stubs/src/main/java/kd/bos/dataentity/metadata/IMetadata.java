// Stand-in for the Kingdee platform's metadata element: it has a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}

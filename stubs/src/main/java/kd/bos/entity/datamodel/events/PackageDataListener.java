// Stand-in for the Kingdee platform's listener of a grid packing its cells for the client.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}

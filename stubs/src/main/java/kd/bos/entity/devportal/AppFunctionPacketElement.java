// Stand-in for the Kingdee platform's function packet (business unit) of an app: a row of bos_devportal_bizunit.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppFunctionPacketElement {

    private String id;
    private String type;
    private LocaleString name;

    public AppFunctionPacketElement(String id, String type, LocaleString name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /** "1" for a packet that only groups other packets */
    public String getType() {
        return type;
    }

    public LocaleString getName() {
        return name;
    }
}

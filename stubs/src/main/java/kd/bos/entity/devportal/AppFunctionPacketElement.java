// Stand-in for the Kingdee platform's function packet (business unit) of an app; the stand-in's apps have none.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppFunctionPacketElement {

    private String id;
    private String type;
    private LocaleString name;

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

// Stand-in for the Kingdee platform's app information from the app metadata cache.
package kd.bos.entity;

public class AppInfo {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

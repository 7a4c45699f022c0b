// Stand-in for the Kingdee platform's HTML control.
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    public String getConent() {
        return content;
    }
}

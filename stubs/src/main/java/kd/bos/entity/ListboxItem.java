// Stand-in for the Kingdee platform's list-box item: its id and text.
package kd.bos.entity;

public class ListboxItem {

    private final String id;
    private final String text;

    public ListboxItem(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}

// Stand-in for the Kingdee platform's search-box enter listener.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}

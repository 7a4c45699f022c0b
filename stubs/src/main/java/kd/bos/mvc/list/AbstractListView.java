// Stand-in for the Kingdee platform's base of list views: a list refreshes its rows.
package kd.bos.mvc.list;

import kd.bos.mvc.form.FormView;

public abstract class AbstractListView extends FormView {

    /** whether a refresh rebuilds the group tree too; the stand-in's refresh reads the tree's nodes each time */
    public void setNeedRefreshTree(boolean needRefreshTree) {
    }

    public abstract void refresh();
}

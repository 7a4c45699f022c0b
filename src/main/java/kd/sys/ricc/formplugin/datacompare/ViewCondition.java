/*
 * Holds the row filters for one table render, the optional search keyword, and the new, update and
 * delete counters that the render adds to as it writes rows.
 */
package kd.sys.ricc.formplugin.datacompare;

public class ViewCondition {
    /**
     * 是否显示相同的数据
     */
    private boolean showSame;
    /**
     * 是否显示修改
     */
    private boolean showUpdate;
    /**
     * 是否显示删除
     */
    private boolean showDelete;
    /**
     * 是否显示追加
     */
    private boolean showAppend;

    /**
     * 统计数
     */
    private int newCount = 0;

    private int updateCount = 0;

    private int deleteCount = 0;

    /**
     * 全局搜索框参数
     */
    private boolean search = false;

    /**
     * An empty keyword is only used when search is true, and contains("") is then true for every
     * label.
     */
    private String keyWord = "";

    /**
     * The parameters run same, update, delete, append, which is not the order of assignment, so
     * callers must follow the signature.
     */
    public ViewCondition(boolean showSame, boolean showUpdate, boolean showDelete, boolean showAppend) {
        this.showAppend = showAppend;
        this.showDelete = showDelete;
        this.showUpdate = showUpdate;
        this.showSame = showSame;
    }

    /**
     * The counters start at zero for each new instance, and each call adds the given amount.
     */
    public synchronized void incNewCount(int count) {
        newCount += count;
    }

    public synchronized void incUpdateCount(int count) {
        updateCount += count;
    }

    public synchronized void incDeleteCount(int count) {
        deleteCount += count;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public boolean showSame() {
        return showSame;
    }

    public boolean showUpdate() {
        return showUpdate;
    }

    public boolean showDelete() {
        return showDelete;
    }

    public boolean showAppend() {
        return showAppend;
    }

    public int getNewCount() {
        return newCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public int getDeleteCount() {
        return deleteCount;
    }
}

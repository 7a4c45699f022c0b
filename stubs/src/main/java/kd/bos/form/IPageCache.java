// Stand-in for the Kingdee platform's page cache.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** puts every key and value of the map */
    default void put(java.util.Map<String, String> values) {
        for (java.util.Map.Entry<String, String> e : values.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    /** a copy of every key and value */
    java.util.Map<String, String> getAll();
}

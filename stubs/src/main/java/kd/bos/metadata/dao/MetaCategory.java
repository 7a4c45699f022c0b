// Stand-in for the Kingdee platform's metadata categories.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}

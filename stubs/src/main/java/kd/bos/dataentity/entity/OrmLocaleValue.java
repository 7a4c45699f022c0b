// Stand-in for the Kingdee platform's multi-language value read from the ORM.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}

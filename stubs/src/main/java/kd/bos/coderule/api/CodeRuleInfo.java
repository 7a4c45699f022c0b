// Stand-in for the Kingdee platform's coding-rule record; the stand-in's coding rule keeps no rule records.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

// Stand-in for the Kingdee platform's control padding: the same sides as a margin.
package kd.bos.metadata.form;

public class Padding extends Margin {
}

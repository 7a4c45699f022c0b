// Stand-in for the Kingdee platform's button.
package kd.bos.form.control;

public class Button extends Control {
}

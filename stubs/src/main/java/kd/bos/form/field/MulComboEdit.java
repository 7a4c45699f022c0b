// Stand-in for the Kingdee platform's multi-select drop-down field editor.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}

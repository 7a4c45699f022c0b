// Stand-in for the Kingdee platform's text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}

/** Stand-in for the Kingdee Cosmic platform: date field control. */
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
    public DateTimeEdit(String key) {
        super(key);
    }
}

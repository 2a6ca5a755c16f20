/** Stand-in for the Kingdee Cosmic platform: multi-select basedata field control. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key) {
        super(key);
    }
}

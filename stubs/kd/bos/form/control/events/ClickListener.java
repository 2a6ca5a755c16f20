/** Stand-in for the Kingdee Cosmic platform: click on a control. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}

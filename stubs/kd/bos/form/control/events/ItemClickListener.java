/** Stand-in for the Kingdee Cosmic platform: click on a toolbar item. */
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }
}

/** Stand-in for the Kingdee Cosmic platform: rows picked in a list form, handed back through the close call-back. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}

/** Stand-in for the Kingdee Cosmic platform: an ORM filter condition with and/or-chained children. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<QFilterNest>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Adds the filter as an "and" child of this one (in place) and returns this filter. */
    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    /** The and/or-chained children, in the order they were added. */
    public List<QFilterNest> getNests(boolean copy) {
        return copy ? new ArrayList<QFilterNest>(nests) : nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        Object v = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value;
        String s = property + " " + cp + (cp.endsWith("null") ? "" : " " + (v instanceof String ? "'" + v + "'"
                : v instanceof Collection ? "(" + v.toString().replaceAll("^\\[|\\]$", "") + ")" : v));
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + n.getOp().toUpperCase() + " (" + n.getFilter() + ")";
        }
        return s;
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}

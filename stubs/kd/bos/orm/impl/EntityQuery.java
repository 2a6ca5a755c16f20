/** Stand-in for the Kingdee Cosmic platform: ORM queries over the entity store (flat rows, filters, select, order). */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.impl.Conv;
import kd.bos.algo.impl.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * A field path walks references (inline objects) and entries (arrays): a path through an entry gives one flat row
 * per entry line (a header without lines still gives one row). A reference's value is its id; {@code <entry>.seq}
 * defaults to the line number. Filters apply to the flat rows, so a filter on an entry path keeps matching lines.
 */
public final class EntityQuery {
    private EntityQuery() {
    }

    /** Result of a query: column names and types, and the rows. */
    public static final class Result {
        public final List<String> names = new ArrayList<String>();
        public final List<DataType> types = new ArrayList<DataType>();
        public final List<Object[]> rows = new ArrayList<Object[]>();
    }

    /** A header record with, for each entry a filter or the order touched, the lines that matched, in order. */
    public static final class Loaded {
        public final Map<String, Object> record;
        public final Map<String, List<Map<String, Object>>> lines = new HashMap<String, List<Map<String, Object>>>();

        Loaded(Map<String, Object> record) {
            this.record = record;
        }
    }

    /** One flat row: the header, the current line of each expanded entry, and the values of the needed paths. */
    private static final class Flat {
        final int header;
        final Map<String, Object> record;
        final Map<String, Map<String, Object>> lines = new HashMap<String, Map<String, Object>>();
        final Map<String, Integer> idx = new HashMap<String, Integer>();
        final Map<String, Object> values = new HashMap<String, Object>();
        Object[] out;

        Flat(int header, Map<String, Object> record) {
            this.header = header;
            this.record = record;
        }

        Flat copy() {
            Flat f = new Flat(header, record);
            f.lines.putAll(lines);
            f.idx.putAll(idx);
            return f;
        }
    }

    public static Result query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<Expr> items = Expr.parseList(select);
        Set<String> keyPaths = new LinkedHashSet<String>();
        Map<String, Integer> aliases = new HashMap<String, Integer>();
        for (int i = 0; i < items.size(); i++) {
            keyPaths.addAll(items.get(i).names());
            aliases.put(items.get(i).getAlias().toLowerCase(), i);
        }
        List<String[]> orders = parseOrder(orderBy);
        for (String[] o : orders) {
            if (!aliases.containsKey(o[0].toLowerCase())) {
                keyPaths.add(o[0]);
            }
        }
        Map<String, Object> samples = new HashMap<String, Object>();
        List<Flat> flats = flatten(entity, keyPaths, filters, samples);
        Set<String> seen = new HashSet<String>();
        List<Flat> kept = new ArrayList<Flat>();
        for (Flat f : flats) {
            StringBuilder key = new StringBuilder().append(f.header);
            for (Map.Entry<String, Integer> e : f.idx.entrySet()) {
                if (usesEntry(keyPaths, e.getKey())) {
                    key.append('|').append(e.getKey()).append(':').append(e.getValue());
                }
            }
            if (seen.add(key.toString())) {
                kept.add(f);
                final Flat row = f;
                f.out = new Object[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    f.out[i] = items.get(i).eval(n -> row.values.get(n));
                }
            }
        }
        sort(kept, orders, aliases);
        Result r = new Result();
        for (int i = 0; i < items.size(); i++) {
            r.names.add(items.get(i).getAlias());
            DataType t = DataType.AnyType;
            for (Flat f : kept) {
                t = Conv.wider(t, Conv.typeOf(f.out[i]));
            }
            if (items.get(i).isName() || t == DataType.AnyType) {
                DataType s = items.get(i).type(n -> samples.get(n) == null ? DataType.AnyType : Conv.typeOf(samples.get(n)));
                t = items.get(i).isName() && s != DataType.AnyType ? s : Conv.wider(t, s);
            }
            r.types.add(t == DataType.AnyType ? DataType.StringType : t == DataType.DoubleType ? DataType.BigDecimalType : t);
        }
        for (Flat f : kept) {
            if (top >= 0 && r.rows.size() >= top) {
                break;
            }
            for (int i = 0; i < f.out.length; i++) {
                f.out[i] = Conv.to(r.types.get(i), f.out[i]);
            }
            r.rows.add(f.out);
        }
        return r;
    }

    /** The header records that pass the filters, in order, with the matching lines of the entries filtered on. */
    public static List<Loaded> load(String entity, QFilter[] filters, String orderBy) {
        List<String[]> orders = parseOrder(orderBy);
        Set<String> paths = new LinkedHashSet<String>();
        for (String[] o : orders) {
            paths.add(o[0]);
        }
        List<Flat> flats = flatten(entity, paths, filters, new HashMap<String, Object>());
        sort(flats, orders, Collections.<String, Integer>emptyMap());
        Map<Integer, Loaded> result = new LinkedHashMap<Integer, Loaded>();
        for (Flat f : flats) {
            Loaded l = result.get(f.header);
            if (l == null) {
                result.put(f.header, l = new Loaded(f.record));
            }
            for (Map.Entry<String, Integer> e : f.idx.entrySet()) {
                if (!l.lines.containsKey(e.getKey())) {
                    l.lines.put(e.getKey(), new ArrayList<Map<String, Object>>());
                }
                Map<String, Object> line = f.lines.get(e.getKey());
                if (e.getValue() >= 0 && l.lines.get(e.getKey()).stream().noneMatch(x -> x == line)) {
                    l.lines.get(e.getKey()).add(line);
                }
            }
        }
        return new ArrayList<Loaded>(result.values());
    }

    private static boolean usesEntry(Collection<String> paths, String entry) {
        for (String p : paths) {
            if (p.startsWith(entry + ".") || p.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    private static List<Flat> flatten(String entity, Set<String> keyPaths, QFilter[] filters, Map<String, Object> samples) {
        Set<String> paths = new LinkedHashSet<String>(keyPaths);
        if (filters != null) {
            for (QFilter f : filters) {
                filterPaths(f, paths);
            }
        }
        // Unlike the platform's ORM, which reads its database, the records come from the in-memory
        // EntityStore that ReportClient opens on its data folders. Each call to flatten rescans
        // every record of the entity.
        List<Map<String, Object>> records = EntityStore.get().records(entity);
        Set<String> entrySet = new HashSet<String>();
        for (String p : paths) {
            Object[] sample = new Object[1];
            for (Map<String, Object> r : records) {
                scan(r, p.split("\\."), 0, "", entrySet, sample);
            }
            samples.put(p, sample[0]);
        }
        List<String> entries = new ArrayList<String>(entrySet);
        Collections.sort(entries, Comparator.comparingInt((String e) -> e.split("\\.").length).thenComparing(e -> e));
        List<Flat> out = new ArrayList<Flat>();
        for (int h = 0; h < records.size(); h++) {
            List<Flat> ctx = Collections.singletonList(new Flat(h, records.get(h)));
            for (String e : entries) {
                List<Flat> next = new ArrayList<Flat>();
                for (Flat f : ctx) {
                    Object lines = walk(f, e, false);
                    int n = lines instanceof List ? ((List<?>) lines).size() : 0;
                    for (int k = 0; k < Math.max(n, 1); k++) {
                        Flat c = f.copy();
                        c.lines.put(e, k < n ? asMap(((List<?>) lines).get(k)) : Collections.<String, Object>emptyMap());
                        c.idx.put(e, k < n ? k : -1);
                        next.add(c);
                    }
                }
                ctx = next;
            }
            for (Flat f : ctx) {
                for (String p : paths) {
                    f.values.put(p, walk(f, p, true));
                }
                if (matches(filters, f.values::get)) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    private static void filterPaths(QFilter f, Set<String> paths) {
        paths.add(f.getProperty());
        for (QFilter.QFilterNest n : f.getNests(false)) {
            filterPaths(n.getFilter(), paths);
        }
    }

    /** Notes each prefix of the path whose value is an array (an entry) and the widest sample value of the path. */
    private static void scan(Object node, String[] segs, int i, String prefix, Set<String> entries, Object[] sample) {
        if (i == segs.length) {
            Object v = leaf(node);
            DataType a = Conv.typeOf(sample[0]);
            if (v != null && (sample[0] == null || a.isNumber() && Conv.wider(a, Conv.typeOf(v)) != a)) {
                sample[0] = v;
            }
            return;
        }
        if (!(node instanceof Map)) {
            return;
        }
        Object v = step(asMap(node), segs[i]);
        String p = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
        if (v instanceof List) {
            entries.add(p);
            for (Object line : (List<?>) v) {
                scan(line, segs, i + 1, p, entries, sample);
            }
        } else {
            scan(v, segs, i + 1, p, entries, sample);
        }
    }

    /** The value of the path in a flat row: from the line of its deepest expanded entry, else from the header. */
    private static Object walk(Flat f, String path, boolean leaf) {
        String[] segs = path.split("\\.");
        Object node = f.record;
        int from = 0;
        for (int k = segs.length - (leaf ? 1 : 2); k >= 0; k--) {
            String prefix = String.join(".", Arrays.asList(segs).subList(0, k + 1));
            if (f.lines.containsKey(prefix)) {
                node = f.lines.get(prefix);
                from = k + 1;
                if (leaf && from == segs.length - 1 && "seq".equals(segs[from]) && !asMap(node).containsKey("seq")
                        && f.idx.get(prefix) >= 0) {
                    return (long) f.idx.get(prefix) + 1;
                }
                break;
            }
        }
        for (int i = from; i < segs.length && node != null; i++) {
            node = node instanceof Map ? step(asMap(node), segs[i]) : null;
        }
        return leaf ? leaf(node) : node;
    }

    /** A property of a record or inline reference; a reference with "_entity" reads missing ones from its record. */
    public static Object step(Map<String, Object> m, String key) {
        if (m.containsKey(key)) {
            return m.get(key);
        }
        Object entity = m.get("_entity");
        if (entity != null && m.get("id") != null) {
            Map<String, Object> full = EntityStore.get().record(entity.toString(), m.get("id"));
            return full == null ? null : full.get(key);
        }
        // base data: a record not saying otherwise is its own master ("masterid" = its id)
        return "masterid".equals(key) ? m.get("id") : null;
    }

    private static Object leaf(Object v) {
        return v instanceof Map ? step(asMap(v), "id") : v instanceof List ? null : v;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.<String, Object>emptyMap();
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> orders = new ArrayList<String[]>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                if (!w[0].isEmpty()) {
                    orders.add(new String[]{w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
                }
            }
        }
        return orders;
    }

    private static void sort(List<Flat> flats, final List<String[]> orders, final Map<String, Integer> aliases) {
        if (orders.isEmpty()) {
            return;
        }
        Collections.sort(flats, (a, b) -> {
            for (String[] o : orders) {
                Integer i = aliases.get(o[0].toLowerCase());
                int c = Conv.compare(i != null ? a.out[i] : a.values.get(o[0]), i != null ? b.out[i] : b.values.get(o[0]));
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    /** True when the values pass all filters (null or empty filters pass everything). */
    public static boolean matches(QFilter[] filters, Function<String, Object> values) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(f, values)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A filter and its chained children, folded left to right. */
    public static boolean matches(QFilter f, Function<String, Object> values) {
        boolean r = test(f, values.apply(f.getProperty()));
        for (QFilter.QFilterNest n : f.getNests(false)) {
            r = "or".equals(n.getOp()) ? r || matches(n.getFilter(), values) : r && matches(n.getFilter(), values);
        }
        return r;
    }

    private static boolean test(QFilter f, Object v) {
        Object x = norm(v);
        String cp = f.getCP();
        switch (cp) {
            case "is null":
                return x == null;
            case "is not null":
                return x != null;
            case "in":
            case "not in":
                boolean in = false;
                for (Object o : values(f.getValue())) {
                    in = in || x != null && Conv.eq(x, norm(o));
                }
                return in == "in".equals(cp);
            case "like":
            case "not like":
                boolean like = x != null && Pattern.compile(toRegex(String.valueOf(f.getValue())), Pattern.DOTALL)
                        .matcher(Conv.toStr(x)).matches();
                return like == "like".equals(cp);
            default:
                Object y = norm(f.getValue());
                if (x == null || y == null) {
                    return ("!=".equals(cp) || "<>".equals(cp)) ? x != y : "=".equals(cp) && x == y;
                }
                int c = Conv.compare(x, y);
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("Unsupported QFilter operator: " + cp);
                }
        }
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<Object>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                l.add(java.lang.reflect.Array.get(v, i));
            }
            return l;
        }
        return Collections.singletonList(v);
    }

    /** A DynamicObject or inline reference compares by its id, a Boolean as 1/0. */
    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Map) {
            return norm(asMap(v).get("id"));
        }
        return v instanceof Boolean ? (Object) ((Boolean) v ? 1L : 0L) : v;
    }

    private static String toRegex(String like) {
        StringBuilder b = new StringBuilder();
        for (char c : like.toCharArray()) {
            b.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return b.toString();
    }
}

/** Stand-in for the Kingdee Cosmic platform: the entity store, one JSON file per entity in a data folder. */
package kd.bos.orm.impl;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Data folder: {@code <entity>.json} holds an array of records; {@code _context.json} an object of platform-held
 * values. Integer literals become Long, decimals BigDecimal, {@code yyyy-MM-dd[ HH:mm:ss]} strings Date. A reference
 * is an inline object with its "id"; when it carries "_entity", fields it lacks are read from that entity's record.
 * Several folders may be opened at once (shared base data, then a report's own): their records are put together.
 */
public class EntityStore {
    private static EntityStore current;
    private final Path[] dirs;
    private final Map<String, List<Map<String, Object>>> cache = new HashMap<String, List<Map<String, Object>>>();
    private final Map<String, Map<Object, Map<String, Object>>> byId = new HashMap<String, Map<Object, Map<String, Object>>>();
    private Map<String, Object> context;

    private EntityStore(Path[] dirs) {
        this.dirs = dirs;
    }

    public static void open(Path... dataDirs) {
        current = new EntityStore(dataDirs);
    }

    public static EntityStore get() {
        if (current == null) {
            throw new IllegalStateException("EntityStore is not opened on a data folder");
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> records(String entity) {
        List<Map<String, Object>> list = cache.get(entity);
        if (list == null) {
            Object parsed = read(entity + ".json");
            list = parsed instanceof List ? (List<Map<String, Object>>) parsed : new ArrayList<Map<String, Object>>();
            cache.put(entity, list);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> context() {
        if (context == null) {
            Object parsed = read("_context.json");
            context = parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<String, Object>();
        }
        return context;
    }

    /** The record of the entity whose id equals the given pk (numeric ids compare by value), or null. */
    public synchronized Map<String, Object> record(String entity, Object pk) {
        Map<Object, Map<String, Object>> index = byId.get(entity);
        if (index == null) {
            index = new HashMap<Object, Map<String, Object>>();
            for (Map<String, Object> r : records(entity)) {
                index.put(key(r.get("id")), r);
            }
            byId.put(entity, index);
        }
        return index.get(key(pk));
    }

    private static Object key(Object v) {
        return v instanceof Number ? (Object) new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : v;
    }

    @SuppressWarnings("unchecked")
    private Object read(String file) {
        Object all = null;
        for (Path dir : dirs) {
            Object one = read(dir.resolve(file));
            if (all instanceof List && one instanceof List) {
                ((List<Object>) all).addAll((List<Object>) one);
            } else if (all instanceof Map && one instanceof Map) {
                ((Map<String, Object>) all).putAll((Map<String, Object>) one);
            } else if (one != null) {
                all = one;
            }
        }
        return all;
    }

    private static Object read(Path p) {
        if (!Files.exists(p)) {
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                    .enable(DeserializationFeature.USE_LONG_FOR_INTS);
            return convert(mapper.readValue(p.toFile(), Object.class));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + p + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            for (Map.Entry<String, Object> e : m.entrySet()) {
                e.setValue(convert(e.getValue()));
            }
        } else if (v instanceof List) {
            List<Object> l = (List<Object>) v;
            for (int i = 0; i < l.size(); i++) {
                l.set(i, convert(l.get(i)));
            }
        } else if (v instanceof String) {
            return parseDate((String) v, v);
        }
        return v;
    }

    /** Parses {@code yyyy-MM-dd} or {@code yyyy-MM-dd HH:mm:ss}; returns the fallback when the text is not a date. */
    public static Object parseDate(String s, Object fallback) {
        String pattern = s.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd"
                : s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? "yyyy-MM-dd HH:mm:ss" : null;
        if (pattern == null) {
            return fallback;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            return f.parse(s);
        } catch (ParseException e) {
            return fallback;
        }
    }
}

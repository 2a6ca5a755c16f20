/** Stand-in for the Kingdee Cosmic platform: the DataSet expression language (parser and evaluator). */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;

/**
 * Expressions: literals (0, 0L, 1.5, 'text', null, true, false), names (dotted names are one name),
 * + - * / %, = == != <> < <= > >=, and or not !, is [not] null, [not] in (...), [not] in param,
 * [not] like, case when .. then .. else .. end, cast(x as Type), contains(a, b), concat(a, ...),
 * and the aggregates sum/max/min/avg/count (executeSql only).
 */
public final class Expr {
    private static final int LIT = 0, NAME = 1, UN = 2, BIN = 3, FUNC = 4, CASE = 5, CAST = 6, ISNULL = 7, IN = 8,
            INPARAM = 9, LIKE = 10;
    private static final Set<String> AGGS = new LinkedHashSet<String>(Arrays.asList("sum", "max", "min", "avg", "count"));
    private static final Set<String> RESERVED = new LinkedHashSet<String>(Arrays.asList("and", "or", "not", "is", "in",
            "like", "as", "case", "when", "then", "else", "end", "from", "where", "group", "order", "by", "having"));

    private final int kind;
    private final String op;
    private final Object value;
    private final Expr[] kids;
    private String alias;

    private Expr(int kind, String op, Object value, Expr... kids) {
        this.kind = kind;
        this.op = op;
        this.value = value;
        this.kids = kids;
    }

    /** Parses one expression (an alias after it is allowed and kept). */
    public static Expr parse(String text) {
        List<Expr> list = parseList(text);
        if (list.size() != 1) {
            throw new AlgoException("One expression expected: " + text);
        }
        return list.get(0);
    }

    /** Parses a comma separated list of select items: {@code expr [[as] alias]}. */
    public static List<Expr> parseList(String text) {
        Parser p = new Parser(text);
        List<Expr> items = new ArrayList<Expr>();
        do {
            int start = p.peek().start;
            Expr e = p.expr();
            int end = p.toks.get(p.pos - 1).end;
            if (p.acceptWord("as")) {
                e.alias = p.next().s;
            } else if (p.peek().type == Tok.ID && !RESERVED.contains(p.peek().s.toLowerCase())) {
                e.alias = p.next().s;
            } else {
                e.alias = e.kind == NAME ? e.op : text.substring(start, end).trim();
            }
            items.add(e);
        } while (p.accept(","));
        if (p.peek().type != Tok.EOF) {
            throw new AlgoException("Unexpected '" + p.peek().s + "' in: " + text);
        }
        return items;
    }

    /** The select alias: the explicit alias, else the name for a plain name, else the expression text. */
    public String getAlias() {
        return alias;
    }

    /** True when this is a plain name (field reference). */
    public boolean isName() {
        return kind == NAME;
    }

    /** The field names the expression reads. */
    public Set<String> names() {
        Set<String> out = new LinkedHashSet<String>();
        collect(out, null);
        return out;
    }

    /** The aggregate calls (sum/max/min/avg/count) inside the expression. */
    public List<Expr> aggregates() {
        List<Expr> out = new ArrayList<Expr>();
        collect(null, out);
        return out;
    }

    private void collect(Set<String> names, List<Expr> aggs) {
        if (kind == NAME && names != null) {
            names.add(op);
        }
        if (kind == FUNC && AGGS.contains(op) && aggs != null) {
            aggs.add(this);
            return;
        }
        for (Expr k : kids) {
            k.collect(names, aggs);
        }
    }

    public Object eval(Function<String, Object> names) {
        return eval(names, null);
    }

    /** Evaluates with the values of aggregate calls given in {@code aggValues}. */
    public Object eval(Function<String, Object> names, Map<Expr, Object> aggValues) {
        if (aggValues != null && aggValues.containsKey(this)) {
            return aggValues.get(this);
        }
        switch (kind) {
            case LIT:
                return value;
            case NAME:
                return names.apply(op);
            case UN:
                if ("not".equals(op)) {
                    return !truth(kids[0].eval(names, aggValues));
                }
                return arith("-", 0, kids[0].eval(names, aggValues));
            case BIN:
                if ("and".equals(op)) {
                    return truth(kids[0].eval(names, aggValues)) && truth(kids[1].eval(names, aggValues));
                }
                if ("or".equals(op)) {
                    return truth(kids[0].eval(names, aggValues)) || truth(kids[1].eval(names, aggValues));
                }
                return binary(op, kids[0].eval(names, aggValues), kids[1].eval(names, aggValues));
            case FUNC:
                return func(names, aggValues);
            case CASE:
                for (int i = 0; i + 1 < kids.length; i += 2) {
                    if (truth(kids[i].eval(names, aggValues))) {
                        return kids[i + 1].eval(names, aggValues);
                    }
                }
                return kids.length % 2 == 1 ? kids[kids.length - 1].eval(names, aggValues) : null;
            case CAST:
                return Conv.to((DataType) value, kids[0].eval(names, aggValues));
            case ISNULL:
                return (kids[0].eval(names, aggValues) == null) == "is".equals(op);
            case IN:
            case INPARAM:
                Object v = kids[0].eval(names, aggValues);
                boolean found = false;
                for (Object c : kind == IN ? inList(names, aggValues) : asCollection(names.apply((String) value))) {
                    found = found || Conv.eq(v, c);
                }
                return found == "in".equals(op);
            case LIKE:
                Object s = kids[0].eval(names, aggValues);
                Object pat = kids[1].eval(names, aggValues);
                boolean m = s != null && pat != null && Conv.toStr(s).matches(likeRegex(Conv.toStr(pat)));
                return m == "like".equals(op);
            default:
                throw new AlgoException("Bad expression");
        }
    }

    private List<Object> inList(Function<String, Object> names, Map<Expr, Object> aggValues) {
        List<Object> out = new ArrayList<Object>();
        for (int i = 1; i < kids.length; i++) {
            out.add(kids[i].eval(names, aggValues));
        }
        return out;
    }

    private static Collection<?> asCollection(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> out = new ArrayList<Object>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                out.add(java.lang.reflect.Array.get(v, i));
            }
            return out;
        }
        return v == null ? Collections.emptyList() : Collections.singletonList(v);
    }

    private static String likeRegex(String pat) {
        StringBuilder sb = new StringBuilder();
        for (char c : pat.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    private Object func(Function<String, Object> names, Map<Expr, Object> aggValues) {
        if (AGGS.contains(op)) {
            throw new AlgoException("Aggregate " + op + "() outside a grouping");
        }
        List<Object> args = new ArrayList<Object>();
        for (Expr k : kids) {
            args.add(k.eval(names, aggValues));
        }
        if ("contains".equals(op) && args.size() == 2) {
            return args.get(0) != null && args.get(1) != null && Conv.toStr(args.get(0)).contains(Conv.toStr(args.get(1)));
        }
        if ("concat".equals(op)) {
            StringBuilder sb = new StringBuilder();
            for (Object a : args) {
                sb.append(a == null ? "" : Conv.toStr(a));
            }
            return sb.toString();
        }
        throw new AlgoException("Unknown function " + op + "()");
    }

    /** Computes an aggregate call over the rows of a group. */
    public Object aggregate(List<? extends Function<String, Object>> rows) {
        List<Object> vals = new ArrayList<Object>();
        for (Function<String, Object> r : rows) {
            vals.add(kids.length == 0 ? 1 : kids[0].eval(r));
        }
        return aggregate(op, vals);
    }

    /** sum / max / min / avg / count over values, nulls skipped; sum, max, min and avg of no values is null. */
    public static Object aggregate(String fn, List<Object> vals) {
        Object acc = null;
        long n = 0;
        for (Object v : vals) {
            if (v == null) {
                continue;
            }
            n++;
            if ("sum".equals(fn) || "avg".equals(fn)) {
                acc = acc == null ? v : arith("+", acc, v);
            } else if ("max".equals(fn)) {
                acc = acc == null || Conv.compare(v, acc) > 0 ? v : acc;
            } else if ("min".equals(fn)) {
                acc = acc == null || Conv.compare(v, acc) < 0 ? v : acc;
            }
        }
        if ("count".equals(fn)) {
            return n;
        }
        if ("avg".equals(fn)) {
            return acc == null ? null : Conv.toBigDecimal(acc).divide(BigDecimal.valueOf(n), 10, RoundingMode.HALF_UP);
        }
        if ("sum".equals(fn) && (acc instanceof Integer)) {
            return ((Integer) acc).longValue();
        }
        return "sum".equals(fn) && acc instanceof Double ? Conv.toBigDecimal(acc) : acc;
    }

    /** Result type of aggregate {@code fn} over a column of type {@code t}. */
    public static DataType aggregateType(String fn, DataType t) {
        if ("count".equals(fn)) {
            return DataType.LongType;
        }
        if ("avg".equals(fn) || ("sum".equals(fn) && (t == DataType.DoubleType || t == DataType.AnyType))) {
            return DataType.BigDecimalType;
        }
        return "sum".equals(fn) && t == DataType.IntegerType ? DataType.LongType : t;
    }

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(v instanceof Boolean ? v : v == null ? null : Conv.toBoolean(v));
    }

    private static Object binary(String op, Object a, Object b) {
        switch (op) {
            case "=":
                return Conv.eq(a, b);
            case "!=":
                return !Conv.eq(a, b);
            case "<":
                return a != null && b != null && Conv.compare(a, b) < 0;
            case "<=":
                return a != null && b != null && Conv.compare(a, b) <= 0;
            case ">":
                return a != null && b != null && Conv.compare(a, b) > 0;
            case ">=":
                return a != null && b != null && Conv.compare(a, b) >= 0;
            default:
                return arith(op, a, b);
        }
    }

    /** Arithmetic: + on a string concatenates; null operands give null; / is decimal (scale 10), x/0 is null. */
    static Object arith(String op, Object a, Object b) {
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return (a == null ? "" : Conv.toStr(a)) + (b == null ? "" : Conv.toStr(b));
        }
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = Conv.toBigDecimal(a);
        BigDecimal y = Conv.toBigDecimal(b);
        BigDecimal r;
        switch (op) {
            case "+":
                r = x.add(y);
                break;
            case "-":
                r = x.subtract(y);
                break;
            case "*":
                r = x.multiply(y);
                break;
            case "/":
                return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP);
            default:
                if (y.signum() == 0) {
                    return null;
                }
                r = x.remainder(y);
        }
        DataType t = Conv.wider(Conv.typeOf(a), Conv.typeOf(b));
        return t == DataType.IntegerType || t == DataType.LongType ? Conv.to(t, r) : r;
    }

    /** The type of the value the expression gives, from the types of the names it reads. */
    public DataType type(Function<String, DataType> types) {
        switch (kind) {
            case LIT:
                return Conv.typeOf(value);
            case NAME:
                return types.apply(op);
            case UN:
                return "not".equals(op) ? DataType.BooleanType : kids[0].type(types);
            case BIN:
                if ("+-*%".contains(op)) {
                    DataType a = kids[0].type(types);
                    DataType b = kids[1].type(types);
                    if ("+".equals(op) && (a == DataType.StringType || b == DataType.StringType)) {
                        return DataType.StringType;
                    }
                    return a.isNumber() && b.isNumber() ? Conv.wider(a, b) : DataType.BigDecimalType;
                }
                return "/".equals(op) ? DataType.BigDecimalType : DataType.BooleanType;
            case FUNC:
                if (AGGS.contains(op)) {
                    return aggregateType(op, kids.length == 0 ? DataType.LongType : kids[0].type(types));
                }
                return "contains".equals(op) ? DataType.BooleanType : DataType.StringType;
            case CASE:
                DataType t = DataType.AnyType;
                for (int i = 1; i < kids.length; i += 2) {
                    t = Conv.wider(t, kids[i].type(types));
                }
                return kids.length % 2 == 1 ? Conv.wider(t, kids[kids.length - 1].type(types)) : t;
            case CAST:
                return (DataType) value;
            default:
                return DataType.BooleanType;
        }
    }

    private static DataType typeNamed(String name) {
        String n = name.toLowerCase();
        for (DataType t : new DataType[]{DataType.StringType, DataType.LongType, DataType.IntegerType, DataType.BigDecimalType,
                DataType.DoubleType, DataType.BooleanType, DataType.DateType, DataType.TimestampType}) {
            if (t.getName().equalsIgnoreCase(n)) {
                return t;
            }
        }
        if (n.equals("int") || n.equals("decimal") || n.equals("varchar")) {
            return n.equals("int") ? DataType.IntegerType : n.equals("decimal") ? DataType.BigDecimalType : DataType.StringType;
        }
        throw new AlgoException("Unknown type in cast: " + name);
    }

    private static final class Tok {
        static final int NUM = 0, STR = 1, ID = 2, OP = 3, EOF = 4;
        final int type;
        final String s;
        final Object v;
        final int start;
        final int end;

        Tok(int type, String s, Object v, int start, int end) {
            this.type = type;
            this.s = s;
            this.v = v;
            this.start = start;
            this.end = end;
        }
    }

    private static final class Parser {
        final String src;
        final List<Tok> toks = new ArrayList<Tok>();
        int pos;

        Parser(String src) {
            this.src = src;
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                int st = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                    while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
                        i++;
                    }
                    String num = src.substring(st, i);
                    Object v;
                    if (i < n && (src.charAt(i) == 'L' || src.charAt(i) == 'l')) {
                        i++;
                        v = Long.valueOf(num);
                    } else if (num.contains(".")) {
                        v = new BigDecimal(num);
                    } else {
                        long l = Long.parseLong(num);
                        v = l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
                    }
                    toks.add(new Tok(Tok.NUM, num, v, st, i));
                } else if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw new AlgoException("Unclosed string in: " + src);
                        }
                        if (src.charAt(i) == c) {
                            if (i + 1 < n && src.charAt(i + 1) == c) {
                                sb.append(c);
                                i += 2;
                                continue;
                            }
                            i++;
                            break;
                        }
                        sb.append(src.charAt(i++));
                    }
                    toks.add(new Tok(Tok.STR, sb.toString(), sb.toString(), st, i));
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_$.".indexOf(src.charAt(i)) >= 0)) {
                        i++;
                    }
                    toks.add(new Tok(Tok.ID, src.substring(st, i), null, st, i));
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    if (Arrays.asList("==", "!=", "<>", "<=", ">=", "&&", "||").contains(two)) {
                        i += 2;
                        toks.add(new Tok(Tok.OP, two, null, st, i));
                    } else if ("=<>+-*/%(),!".indexOf(c) >= 0) {
                        i++;
                        toks.add(new Tok(Tok.OP, String.valueOf(c), null, st, i));
                    } else {
                        throw new AlgoException("Unexpected character '" + c + "' in: " + src);
                    }
                }
            }
            toks.add(new Tok(Tok.EOF, "<end>", null, n, n));
        }

        Tok peek() {
            return toks.get(pos);
        }

        Tok next() {
            Tok t = toks.get(pos);
            if (t.type == Tok.EOF) {
                throw new AlgoException("Unexpected end of: " + src);
            }
            pos++;
            return t;
        }

        boolean accept(String opText) {
            if (peek().type == Tok.OP && peek().s.equals(opText)) {
                pos++;
                return true;
            }
            return false;
        }

        boolean isWord(int at, String w) {
            Tok t = toks.get(Math.min(at, toks.size() - 1));
            return t.type == Tok.ID && t.s.equalsIgnoreCase(w);
        }

        boolean acceptWord(String w) {
            if (isWord(pos, w)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String opText) {
            if (!accept(opText) && !acceptWord(opText)) {
                throw new AlgoException("Expected '" + opText + "' at '" + peek().s + "' in: " + src);
            }
        }

        Expr expr() {
            Expr e = and();
            while (acceptWord("or") || accept("||")) {
                e = new Expr(BIN, "or", null, e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (acceptWord("and") || accept("&&")) {
                e = new Expr(BIN, "and", null, e, not());
            }
            return e;
        }

        Expr not() {
            if (acceptWord("not") || accept("!")) {
                return new Expr(UN, "not", null, not());
            }
            return cmp();
        }

        Expr cmp() {
            Expr e = add();
            Tok t = peek();
            if (t.type == Tok.OP && Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(t.s)) {
                pos++;
                String op = t.s.equals("==") ? "=" : t.s.equals("<>") ? "!=" : t.s;
                return new Expr(BIN, op, null, e, add());
            }
            if (acceptWord("is")) {
                boolean neg = acceptWord("not");
                expect("null");
                return new Expr(ISNULL, neg ? "isnot" : "is", null, e);
            }
            boolean neg = isWord(pos, "not") && (isWord(pos + 1, "in") || isWord(pos + 1, "like"));
            if (neg) {
                pos++;
            }
            if (acceptWord("in")) {
                String op = neg ? "notin" : "in";
                if (peek().type == Tok.ID) {
                    return new Expr(INPARAM, op, next().s, e);
                }
                expect("(");
                List<Expr> list = new ArrayList<Expr>();
                list.add(e);
                if (!accept(")")) {
                    do {
                        list.add(expr());
                    } while (accept(","));
                    expect(")");
                }
                return new Expr(IN, op, null, list.toArray(new Expr[0]));
            }
            if (acceptWord("like")) {
                return new Expr(LIKE, neg ? "notlike" : "like", null, e, add());
            }
            return e;
        }

        Expr add() {
            Expr e = mul();
            while (peek().type == Tok.OP && (peek().s.equals("+") || peek().s.equals("-"))) {
                e = new Expr(BIN, next().s, null, e, mul());
            }
            return e;
        }

        Expr mul() {
            Expr e = unary();
            while (peek().type == Tok.OP && "*/%".contains(peek().s)) {
                e = new Expr(BIN, next().s, null, e, unary());
            }
            return e;
        }

        Expr unary() {
            if (accept("-")) {
                Expr e = unary();
                if (e.kind == LIT && e.value instanceof Number) {
                    return new Expr(LIT, null, arith("-", 0, e.value));
                }
                return new Expr(UN, "-", null, e);
            }
            return primary();
        }

        Expr primary() {
            Tok t = next();
            if (t.type == Tok.NUM || t.type == Tok.STR) {
                return new Expr(LIT, null, t.v);
            }
            if (t.type == Tok.OP && t.s.equals("(")) {
                Expr e = expr();
                expect(")");
                return e;
            }
            if (t.type != Tok.ID) {
                throw new AlgoException("Unexpected '" + t.s + "' in: " + src);
            }
            String w = t.s.toLowerCase();
            if (w.equals("null") || w.equals("true") || w.equals("false")) {
                return new Expr(LIT, null, w.equals("null") ? null : Boolean.valueOf(w));
            }
            if (w.equals("case")) {
                List<Expr> parts = new ArrayList<Expr>();
                while (acceptWord("when")) {
                    parts.add(expr());
                    expect("then");
                    parts.add(expr());
                }
                if (acceptWord("else")) {
                    parts.add(expr());
                }
                expect("end");
                return new Expr(CASE, null, null, parts.toArray(new Expr[0]));
            }
            if (accept("(")) {
                if (w.equals("cast")) {
                    Expr e = expr();
                    expect("as");
                    DataType type = typeNamed(next().s);
                    expect(")");
                    return new Expr(CAST, null, type, e);
                }
                List<Expr> args = new ArrayList<Expr>();
                if (w.equals("count") && accept("*")) {
                    expect(")");
                    return new Expr(FUNC, w, null);
                }
                if (!accept(")")) {
                    do {
                        args.add(expr());
                    } while (accept(","));
                    expect(")");
                }
                return new Expr(FUNC, w, null, args.toArray(new Expr[0]));
            }
            return new Expr(NAME, t.s, null);
        }
    }
}

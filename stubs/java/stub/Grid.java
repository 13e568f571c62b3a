// Stand-in for the back-end server used by runs and tests: the grid query (extjsgridQueryServlet/query)
// and the Excel download (downloadservlet) over one table or view named by dataSource.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

final class Grid {
    private static final Pattern IDENT = Pattern.compile("[A-Za-z0-9_]+");
    private static final Pattern DATE = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?(?:\\.\\d*)?)?");
    static final String SUM_ROW = "汇总合计";

    /** The table or view, its columns (real names and JDBC types) and the filtered select. */
    private final String table;
    private final List<String> cols = new ArrayList<>();
    private final Map<String, String> byLower = new LinkedHashMap<>();
    private final Map<String, Integer> types = new LinkedHashMap<>();
    private final StringBuilder where = new StringBuilder(" where 1=1");
    private final List<Object> args = new ArrayList<>();
    private String order;

    private Grid(Connection db, Map<String, String> f, Session session) throws SQLException {
        String ds = f.getOrDefault("dataSource", "").trim();
        table = realName(db, ds);
        if (table == null) throw new Fail("未知的数据源: " + ds);
        try (PreparedStatement ps = db.prepareStatement("select t.* from " + quote(table) + " t where 1=0");
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            for (int c = 1; c <= md.getColumnCount(); c++) {
                String name = md.getColumnLabel(c);
                cols.add(name);
                byLower.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
                types.put(name, md.getColumnType(c));
            }
        }
        conditions(f);
        String stageid = f.getOrDefault("stageid", "").trim();
        if (!stageid.isEmpty() && !"null".equals(stageid) && byLower.containsKey("stageid")) {
            where.append(" and t.").append(quote(byLower.get("stageid"))).append(" = ?");
            args.add(stageid);
        }
        // A sessioncustomid column is matched to the session's current customer (set by a BA call,
        // else the user's saved one), so such a grid answers for that customer only; a sessionusername
        // column is matched to the signed-in user, so such a grid answers that user's lines only.
        if (session != null) {
            bind("sessioncustomid", session.attrs.getOrDefault("sessioncustomid", session.user.get("sessioncustomid")));
            bind("sessionusername", session.user.get("username"));
        }
        order = "t." + quote(cols.get(0));
        String of = f.getOrDefault("orderfields", "").trim();
        if (!of.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String name : of.split(",")) {
                String col = byLower.get(name.trim().toLowerCase(Locale.ROOT));
                if (col == null) {
                    sb = null;
                    break;
                }
                sb.append(sb.length() == 0 ? "" : ", ").append("t.").append(quote(col));
            }
            if (sb != null && sb.length() > 0) order = sb.toString();
        }
    }

    /** Keeps the rows whose column (when the table has it) equals value. */
    private void bind(String column, Object value) {
        if (!byLower.containsKey(column)) return;
        where.append(" and t.").append(quote(byLower.get(column))).append(" = ?");
        args.add(value);
    }

    /** The real name of the table or view, matched case-insensitively, or null. */
    private static String realName(Connection db, String ds) throws SQLException {
        if (ds.isEmpty()) return null;
        try (PreparedStatement ps = db.prepareStatement("select table_name from information_schema.tables"
                + " where table_schema = current_schema and lower(table_name) = lower(?)"
                + " order by case when table_name = ? then 0 else 1 end")) {
            ps.setString(1, ds);
            ps.setString(2, ds);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * One clause per condition i with an opera_i. Conventions (server-defined, the client only sends them):
     * - oper_like: a trailing % is added when the value does not end in %, so a code typed without % is a
     *   prefix match ("ABC" -> like 'ABC%', "%阿莫" -> like '%阿莫%'). oper_equal whose value holds a % is
     *   the same like.
     * - "<f>__2" (no such column) is the upper bound of <f>: t.f <= value1, whatever its opera.
     * - oper_equal on a field that also has a "<f>__2" condition is the lower bound: t.f >= value1 (the
     *   screens send {credate, oper_equal, start, start 23:59:59} + {credate__2, end 23:59:59} for a range);
     *   oper_equal with a value2 and no "__2" twin is between value1 and value2.
     * - On DATE/TIMESTAMP columns values are read leniently as timestamps (2026-3-5, 2026-03-05,
     *   2026-3-5 23:59:59); a bare date is midnight.
     */
    private void conditions(Map<String, String> f) {
        int n;
        try {
            n = Math.min(Integer.parseInt(f.getOrDefault("oper_length", "0").trim()), 10000);
        } catch (NumberFormatException e) {
            n = 0;
        }
        Set<String> twins = new HashSet<>();
        for (int i = 0; i < n; i++) {
            String fn = f.getOrDefault("fieldName_" + i, "").toLowerCase(Locale.ROOT);
            if (f.containsKey("opera_" + i) && fn.endsWith("__2")) twins.add(fn.substring(0, fn.length() - 3));
        }
        for (int i = 0; i < n; i++) {
            String op = f.get("opera_" + i);
            if (op == null) continue;
            String fn = f.getOrDefault("fieldName_" + i, "").trim();
            String v1 = f.getOrDefault("value1_" + i, "");
            String v2 = f.get("value2_" + i);
            if ("oper_str".equals(op)) {
                if (!v1.trim().isEmpty()) where.append(" and (").append(v1).append(")");
                continue;
            }
            if (!IDENT.matcher(fn).matches()) throw new Fail("字段名不合法: " + fn);
            String lower = fn.toLowerCase(Locale.ROOT);
            String col = byLower.get(lower);
            if (col == null && lower.endsWith("__2")) {
                col = byLower.get(lower.substring(0, lower.length() - 3));
                if (col == null) throw new Fail("未知的字段: " + fn);
                cmp(col, "<=", v1);
                continue;
            }
            if (col == null) throw new Fail("未知的字段: " + fn);
            switch (op) {
                case "oper_like":
                    like(col, v1);
                    break;
                case "oper_equal":
                    if (v1.contains("%")) {
                        like(col, v1);
                    } else if (twins.contains(lower)) {
                        cmp(col, ">=", v1);
                    } else if (v2 != null) {
                        between(col, v1, v2);
                    } else {
                        cmp(col, "=", v1);
                    }
                    break;
                case "oper_no_equal": cmp(col, "<>", v1); break;
                case "oper_big": cmp(col, ">", v1); break;
                case "oper_small": cmp(col, "<", v1); break;
                case "oper_big_equal": cmp(col, ">=", v1); break;
                case "oper_small_equal": cmp(col, "<=", v1); break;
                case "oper_between":
                    if (v2 == null) cmp(col, ">=", v1);
                    else between(col, v1, v2);
                    break;
                case "oper_in": {
                    StringBuilder marks = new StringBuilder();
                    for (String part : v1.split(",")) {
                        String v = part.trim();
                        if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) v = v.substring(1, v.length() - 1);
                        marks.append(marks.length() == 0 ? "?" : ",?");
                        args.add(value(col, v));
                    }
                    where.append(" and t.").append(quote(col)).append(" in (").append(marks).append(")");
                    break;
                }
                default:
                    throw new Fail("未知的条件: " + op);
            }
        }
    }

    private void like(String col, String v) {
        where.append(" and cast(t.").append(quote(col)).append(" as varchar) like ?");
        args.add(v.endsWith("%") ? v : v + "%");
    }

    private void cmp(String col, String sqlOp, String v) {
        where.append(" and t.").append(quote(col)).append(' ').append(sqlOp).append(" ?");
        args.add(value(col, v));
    }

    private void between(String col, String v1, String v2) {
        where.append(" and t.").append(quote(col)).append(" between ? and ?");
        args.add(value(col, v1));
        args.add(value(col, v2));
    }

    /** The parameter for a column: a Timestamp for DATE/TIMESTAMP columns, else the text. */
    private Object value(String col, String v) {
        int type = types.get(col);
        if (type != Types.DATE && type != Types.TIMESTAMP && type != Types.TIMESTAMP_WITH_TIMEZONE) return v;
        Matcher m = DATE.matcher(v.trim());
        if (!m.matches()) throw new Fail("日期格式不对: " + v);
        try {
            return Timestamp.valueOf(LocalDateTime.of(num(m.group(1)), num(m.group(2)), num(m.group(3)),
                    num(m.group(4)), num(m.group(5)), num(m.group(6))));
        } catch (DateTimeException e) {
            throw new Fail("日期格式不对: " + v);
        }
    }

    private static int num(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    private static int intField(Map<String, String> f, String name, int dflt) {
        try {
            return Integer.parseInt(f.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private String from() {
        return " from " + quote(table) + " t" + where;
    }

    private List<Map<String, Object>> page(Connection db, int start, int size) throws SQLException {
        List<Object> a = new ArrayList<>(args);
        a.add(start);
        a.add(size);
        return Db.rows(db, "select t.*" + from() + " order by " + order + " offset ? rows fetch next ? rows only", a);
    }

    /** The answer {"rows": [...], "totalpage": N, "totalrows": M} for the form fields f; a 汇总合计 row ends rows when any matched. */
    static Map<String, Object> query(Connection db, Map<String, String> f, Session session) throws SQLException {
        Grid g = new Grid(db, f, session);
        int start = Math.max(0, intField(f, "startIndex", 0));
        int size = intField(f, "pageRowNum", 20);
        if (size <= 0) size = 20;
        int total;
        try (PreparedStatement ps = Db.prepare(db, "select count(*)" + g.from(), g.args); ResultSet rs = ps.executeQuery()) {
            rs.next();
            total = rs.getInt(1);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        int k = start;
        for (Map<String, Object> r : g.page(db, start, size)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("rownum_", String.valueOf(++k));
            row.putAll(r);
            rows.add(row);
        }
        List<String> sums = g.sumFields(db, f.getOrDefault("sumfieldnames", ""));
        if (!sums.isEmpty() && total > 0) rows.add(g.sumRow(db, sums));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("rows", rows);
        out.put("totalpage", total == 0 ? 0 : (total + size - 1) / size);
        out.put("totalrows", total);
        return out;
    }

    /** Real column names of the sum fields: sumfieldnames when given, else grid_sums.fields of this table. */
    private List<String> sumFields(Connection db, String given) throws SQLException {
        String names = given.trim();
        if (names.isEmpty()) {
            try (PreparedStatement ps = db.prepareStatement(
                    "select fields from grid_sums where lower(datasource) = lower(?)")) {
                ps.setString(1, table);
                try (ResultSet rs = ps.executeQuery()) {
                    names = rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
                }
            }
        }
        List<String> out = new ArrayList<>();
        for (String name : names.split(",")) {
            if (name.trim().isEmpty()) continue;
            String col = byLower.get(name.trim().toLowerCase(Locale.ROOT));
            if (col == null) throw new Fail("未知的合计字段: " + name.trim());
            if (!out.contains(col)) out.add(col);
        }
        return out;
    }

    /** rownum_ = 汇总合计, each sum field summed over all matching rows, every other column "". */
    private Map<String, Object> sumRow(Connection db, List<String> sums) throws SQLException {
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < sums.size(); i++) sql.append(i == 0 ? "" : ", ").append("sum(t.").append(quote(sums.get(i))).append(")");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("rownum_", SUM_ROW);
        for (String c : cols) row.put(c, "");
        try (PreparedStatement ps = Db.prepare(db, sql + from(), args); ResultSet rs = ps.executeQuery()) {
            rs.next();
            for (int i = 0; i < sums.size(); i++) {
                Object v = rs.getObject(i + 1);
                row.put(sums.get(i), v == null ? "0" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
            }
        }
        return row;
    }

    /** The .xls bytes for the download fields f: a header row of visibleFields, then every matching row. */
    static byte[] download(Connection db, Map<String, String> f, Session session) throws SQLException, IOException {
        Grid g = new Grid(db, f, session);
        int size = intField(f, "pageRowNum", 10000);
        if (size <= 0) size = 10000;
        List<String> header = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (String name : f.getOrDefault("visibleFields", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            String col = g.byLower.get(name.trim().toLowerCase(Locale.ROOT));
            header.add(col == null ? name.trim() : col);
            keys.add(col);
        }
        if (header.isEmpty()) {
            header.addAll(g.cols);
            keys.addAll(g.cols);
        }
        try (HSSFWorkbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            HSSFSheet sheet = wb.createSheet("data");
            HSSFRow top = sheet.createRow(0);
            for (int c = 0; c < header.size(); c++) top.createCell(c).setCellValue(header.get(c));
            int r = 1;
            for (Map<String, Object> row : g.page(db, 0, size)) {
                HSSFRow line = sheet.createRow(r++);
                for (int c = 0; c < keys.size(); c++) {
                    Object v = keys.get(c) == null ? "" : row.get(keys.get(c));
                    line.createCell(c).setCellValue(v == null ? "" : v.toString());
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** The real table name for the Content-Disposition file name. */
    static String fileName(Map<String, String> f) {
        String ds = f.getOrDefault("dataSource", "").trim();
        return (ds.isEmpty() ? "download" : ds.replaceAll("[^A-Za-z0-9_.-]", "_")) + ".xls";
    }
}

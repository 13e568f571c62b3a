// Stand-in for the back-end server used by runs and tests: one decoded BA call as handed to a handler
// method in stub.ba, with helpers to read its parameters and to run parameterised SQL.
package stub;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Call {
    public final Connection db;
    public final String className;
    public final String moduleid;
    public final String methodName;
    public final List<Object> params;
    /** null for the sign-in call. */
    public final Session session;
    public final File files;
    public final StubServer server;

    public Call(Connection db, String className, String moduleid, String methodName, List<Object> params,
                Session session, File files, StubServer server) {
        this.db = db;
        this.className = className;
        this.moduleid = moduleid;
        this.methodName = methodName;
        this.params = params;
        this.session = session;
        this.files = files;
        this.server = server;
    }

    private Object param(int i) {
        if (i < 0 || i >= params.size()) throw new Fail("缺少第" + (i + 1) + "个参数");
        return params.get(i);
    }

    /** Parameter i as text (a Boolean gives "true"/"false"). */
    public String str(int i) {
        Object v = param(i);
        if (v instanceof String || v instanceof Boolean) return v.toString();
        throw new Fail("第" + (i + 1) + "个参数不是文本");
    }

    /** Parameter i as a boolean: a Boolean, or the text "true". */
    public boolean bool(int i) {
        Object v = param(i);
        return Boolean.TRUE.equals(v) || "true".equals(v);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> map(int i) {
        Object v = param(i);
        if (v instanceof Map) return (Map<String, String>) v;
        if ("".equals(v)) return new LinkedHashMap<>();
        throw new Fail("第" + (i + 1) + "个参数不是对象");
    }

    @SuppressWarnings("unchecked")
    public List<String> strs(int i) {
        Object v = param(i);
        if (v instanceof List) return (List<String>) v;
        throw new Fail("第" + (i + 1) + "个参数不是数组");
    }

    /** Parameter i as a list of maps (an empty list for emptyArray:). */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> rows(int i) {
        Object v = param(i);
        if (v instanceof List) return (List<Map<String, String>>) v;
        throw new Fail("第" + (i + 1) + "个参数不是数组");
    }

    /** Rows with lower-case keys, every value as text (null -> "", dates as yyyy-MM-dd, ...). */
    public List<Map<String, Object>> query(String sql, Object... args) {
        try {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> row : Db.rows(db, sql, Arrays.asList(args))) {
                Map<String, Object> lower = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : row.entrySet()) lower.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
                out.add(lower);
            }
            return out;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The first row of query(sql, args), or null. */
    public Map<String, Object> one(String sql, Object... args) {
        List<Map<String, Object>> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int update(String sql, Object... args) {
        try {
            return Db.update(db, sql, Arrays.asList(args));
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}

// Stand-in for the back-end server used by runs and tests: small JDBC helpers shared by the grid query,
// the download and the handlers (parameterised SQL, every value read back as text).
package stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Db {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Db() {
    }

    /** A column value as text: null -> "", DATE -> yyyy-MM-dd, TIMESTAMP -> yyyy-MM-dd HH:mm:ss, DECIMAL -> plain. */
    static String text(ResultSet rs, int col) throws SQLException {
        int type = rs.getMetaData().getColumnType(col);
        if (type == Types.DATE) {
            java.sql.Date d = rs.getDate(col);
            return d == null ? "" : d.toLocalDate().format(DAY);
        }
        if (type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE) {
            Timestamp t = rs.getTimestamp(col);
            return t == null ? "" : t.toLocalDateTime().format(SECOND);
        }
        Object v = rs.getObject(col);
        if (v == null) return "";
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        return rs.getString(col);
    }

    static PreparedStatement prepare(Connection db, String sql, List<?> args) throws SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < args.size(); i++) ps.setObject(i + 1, args.get(i));
        return ps;
    }

    /** Every row as a map of column label (as the database gives it) to text. */
    static List<Map<String, Object>> rows(Connection db, String sql, List<?> args) throws SQLException {
        try (PreparedStatement ps = prepare(db, sql, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> out = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int c = 1; c <= md.getColumnCount(); c++) row.put(md.getColumnLabel(c), text(rs, c));
                out.add(row);
            }
            return out;
        }
    }

    static int update(Connection db, String sql, List<?> args) throws SQLException {
        try (PreparedStatement ps = prepare(db, sql, args)) {
            return ps.executeUpdate();
        }
    }
}

// Stand-in for the back-end server used by runs and tests: handlers of the BA class
// com.ebig.wf.CustomCreditUtil (customer credit applications: batch stop, batch agree/refuse, one
// application agreed or refused by its workflow id, and the generic doUpdateDbname row update).
package stub.ba;

import stub.Call;
import stub.Fail;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomCreditUtil {
    private static final String PENDING = "1";

    /** Moves the pending applications of rows (by bmsccassid) to state; how many moved. */
    private static int decide(Call c, List<Map<String, String>> rows, String state, String memo) {
        String man = c.session.user.get("username");
        int n = 0;
        for (Map<String, String> row : rows) {
            n += c.update("update customer_credit_ass_doc set assstatus = ?, checkman = ?, checkmemo = ?"
                    + " where ccassid = ? and assstatus = ?", state, man, memo, row.get("bmsccassid"), PENDING);
        }
        return n;
    }

    /** params [{}, rows, "customCredit"]; stops the pending applications; answers the message shown. */
    public static Object batStop(Call c) {
        List<Map<String, String>> rows = c.rows(1);
        int n = decide(c, rows, "4", "手机批量终止");
        return "已终止" + n + "条申请" + (n < rows.size() ? "," + (rows.size() - n) + "条已不在待审状态" : "");
    }

    /** params [{}, rows, agree, "customCredit"]; answers "true|message" (or "false|message" when none moved). */
    public static Object batAss(Call c) {
        List<Map<String, String>> rows = c.rows(1);
        boolean agree = c.bool(2);
        int n = decide(c, rows, agree ? "2" : "3", agree ? "手机批量审批-同意" : "手机批量审批-不同意");
        return (n > 0) + "|已" + (agree ? "同意" : "不同意") + n + "条申请"
                + (n < rows.size() ? "," + (rows.size() - n) + "条已不在待审状态" : "");
    }

    /** The pending application's workflow id moved to state by the approver account_id. */
    private static Object byMan(Call c, String state, Map<String, String> person) {
        int n = c.update("update customer_credit_ass_doc set assstatus = ?, checkman = ?, checkmemo = ?"
                + " where obeattributeid = ? and assstatus = ?", state, person.get("account_id"), c.str(2), c.str(1), PENDING);
        if (n == 0) throw new Fail("该申请已不在待审状态");
        return "true";
    }

    /** params [{}, obeattributeid, memo, true, {account_id}, "customCredit"]; agrees. */
    public static Object checkByMan(Call c) {
        return byMan(c, c.bool(3) ? "2" : "3", c.map(4));
    }

    /** params [{}, obeattributeid, memo, {account_id}, "customCredit"]; refuses. */
    public static Object stopByMan(Call c) {
        return byMan(c, "3", c.map(3));
    }

    /**
     * params [table, key column, {column: value, ...} with the key's value, "", "", data source name]; updates that
     * row of the table with the other values. Table and columns must exist; values go as parameters.
     */
    public static Object doUpdateDbname(Call c) {
        String table = real(c, c.str(0), null);
        if (table == null) throw new Fail("表不存在: " + c.str(0));
        String key = real(c, table, c.str(1));
        if (key == null) throw new Fail("字段不存在: " + c.str(1));
        Map<String, String> values = c.map(2);
        StringBuilder sql = new StringBuilder("update \"" + table + "\" set ");
        List<Object> args = new ArrayList<>();
        Object keyValue = null;
        for (Map.Entry<String, String> e : values.entrySet()) {
            String col = real(c, table, e.getKey());
            if (col == null) throw new Fail("字段不存在: " + e.getKey());
            if (col.equals(key)) {
                keyValue = e.getValue();
                continue;
            }
            sql.append(args.isEmpty() ? "" : ", ").append('"').append(col).append("\" = ?");
            args.add(e.getValue() == null || e.getValue().isEmpty() ? null : e.getValue());
        }
        if (keyValue == null) throw new Fail("缺少主键值: " + c.str(1));
        if (args.isEmpty()) throw new Fail("没有要更新的字段");
        sql.append(" where \"").append(key).append("\" = ?");
        args.add(keyValue);
        int n = c.update(sql.toString(), args.toArray());
        if (n == 0) throw new Fail("没有找到记录: " + keyValue);
        return String.valueOf(n);
    }

    /** The database's own name of a table (column null) or of a column of table, matched case-insensitively; or null. */
    private static String real(Call c, String table, String column) {
        try {
            DatabaseMetaData md = c.db.getMetaData();
            try (ResultSet rs = column == null ? md.getTables(null, c.db.getSchema(), null, null)
                    : md.getColumns(null, c.db.getSchema(), table, null)) {
                String want = (column == null ? table : column).toLowerCase(Locale.ROOT);
                while (rs.next()) {
                    String name = rs.getString(column == null ? "TABLE_NAME" : "COLUMN_NAME");
                    if (name.toLowerCase(Locale.ROOT).equals(want)) return name;
                }
                return null;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}

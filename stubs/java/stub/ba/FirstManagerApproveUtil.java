// Stand-in for the back-end server used by runs and tests: handlers of the BA class
// com.ebig.wf.FirstManagerApproveUtil (first approvals of customers, products and vendors, one by one
// and in batches). A decision marks the application agreed (1) or refused (2), so it leaves the
// pending list; an application that is no longer pending is refused.
package stub.ba;

import stub.Call;
import stub.Fail;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirstManagerApproveUtil {

    /** The base table of each stage string the screens send. */
    private static String table(String stage) {
        switch (stage) {
            case "DwCustomerass": return "dw_customer_ass";
            case "DwProductassmgr": return "dw_product_ass";
            case "DwVenderassmgr": return "dw_vender_ass";
            default: throw new Fail("未知的审批类型: " + stage);
        }
    }

    /** Records the decision on every row (all pending, else nothing is changed); answers how many. */
    private static int decide(Call c, boolean agree, List<Map<String, String>> rows, String stage) {
        String table = table(stage);
        if (rows.isEmpty()) throw new Fail("请选择记录");
        for (Map<String, String> row : rows) {
            String assid = row.get("assid");
            if (assid == null || assid.isEmpty()) throw new Fail("缺少审批单号");
            if (c.one("select assid from " + table + " where assid = ? and checkflag = '0'", assid) == null)
                throw new Fail("单据" + assid + "已审批或不存在");
        }
        for (Map<String, String> row : rows) {
            c.update("update " + table + " set checkflag = ?, checkman = ?, checkdate = current_timestamp"
                    + " where assid = ?", agree ? "1" : "2", c.session.user.get("employeename"), row.get("assid"));
        }
        return rows.size();
    }

    /** params [{}, agree, rows, stage]; answers {success, result}. */
    public static Object batchCheckByMan(Call c) {
        int n = decide(c, c.bool(1), c.rows(2), c.str(3));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", "true");
        out.put("result", "共处理" + n + "条");
        return out;
    }

    /** params [{}, agree, row, stage]; answers {success, result}. */
    public static Object checkByMan(Call c) {
        int n = decide(c, c.bool(1), Collections.singletonList(c.map(2)), c.str(3));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", "true");
        out.put("result", "共处理" + n + "条");
        return out;
    }
}

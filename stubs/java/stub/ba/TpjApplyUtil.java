// Stand-in for the back-end server used by runs and tests: handlers of the BA class
// com.ebig.wf.TpjApplyUtil (special-price applications, one by one and in batches). A decision
// stores the approved quantity, price and note the row carries and marks the application agreed (1)
// or refused (2), so it leaves the pending list; an application that is no longer pending is refused.
package stub.ba;

import stub.Call;
import stub.Fail;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TpjApplyUtil {

    /** Records the decision on every row (all pending, else nothing is changed); answers how many. */
    private static Map<String, Object> decide(Call c, boolean agree, List<Map<String, String>> rows) {
        if (rows.isEmpty()) throw new Fail("请选择记录");
        for (Map<String, String> row : rows) {
            String applyid = row.get("applyid");
            if (applyid == null || applyid.isEmpty()) throw new Fail("缺少申请单号");
            if (c.one("select applyid from zx_bms_tpj_apply where applyid = ? and usestatus = '1'"
                    + " and approvalflag = '0'", applyid) == null) throw new Fail("申请单" + applyid + "已审批或不存在");
        }
        for (Map<String, String> row : rows) {
            c.update("update zx_bms_tpj_apply set approvalflag = ?, approvalqty = ?, approvalunitprice = ?,"
                    + " approvalmemo = ?, approvalmanname = ?, approvaldate = current_timestamp where applyid = ?",
                    agree ? "1" : "2", row.get("approvalqty"), row.get("approvalunitprice"),
                    row.getOrDefault("approvalmemo", ""), c.session.user.get("employeename"), row.get("applyid"));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", "true");
        out.put("result", "共处理" + rows.size() + "条");
        return out;
    }

    /** params [{}, agree, rows]; answers {success, result}. */
    public static Object batchCheckByMan(Call c) {
        return decide(c, c.bool(1), c.rows(2));
    }

    /** params [{}, agree, row]; answers {success, result}. */
    public static Object checkByMan(Call c) {
        return decide(c, c.bool(1), Collections.singletonList(c.map(2)));
    }
}

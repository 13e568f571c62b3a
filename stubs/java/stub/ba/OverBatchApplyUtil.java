// Stand-in for the back-end server used by runs and tests: handlers of the BA class
// com.ebig.wf.OverBatchApplyUtil (over-batch applications agreed or stopped, one by one and in
// batches). A decision marks the application agreed (1) or stopped (2), so it leaves the pending
// list; an application that is no longer pending is refused with success false and a message.
package stub.ba;

import stub.Call;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OverBatchApplyUtil {

    private static Map<String, Object> answer(boolean success, String retmsg) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", success ? "true" : "false");
        out.put("retmsg", retmsg);
        return out;
    }

    /** Records the decision on every row (all pending, else nothing is changed). */
    private static Map<String, Object> decide(Call c, boolean agree, List<Map<String, String>> rows) {
        if (rows.isEmpty()) return answer(false, "请选择记录");
        for (Map<String, String> row : rows) {
            String applyid = row.get("applyid");
            if (applyid == null || applyid.isEmpty()) return answer(false, "缺少申请单号");
            if (c.one("select applyid from zx_bms_su_overbatch_apply where applyid = ? and checkflag = '0'",
                    applyid) == null) return answer(false, "申请单" + applyid + "已处理或不存在");
        }
        for (Map<String, String> row : rows) {
            c.update("update zx_bms_su_overbatch_apply set checkflag = ?, checkman = ?, checkdate = current_timestamp"
                    + " where applyid = ?", agree ? "1" : "2", c.session.user.get("employeename"), row.get("applyid"));
        }
        return answer(true, "审批成功!共处理" + rows.size() + "条");
    }

    /** params [{}, agree, rows]; answers {success, retmsg}. */
    public static Object batchCheckByMan(Call c) {
        return decide(c, c.bool(1), c.rows(2));
    }

    /** params [{}, agree, row]; answers {success, retmsg}. */
    public static Object checkByMan(Call c) {
        return decide(c, c.bool(1), Collections.singletonList(c.map(2)));
    }
}

// Stand-in for the back-end server used by runs and tests: handlers of the BA class
// com.ebig.wf.PrCustomUtil (customer agreement-price applications: stop, agree, refuse).
package stub.ba;

import stub.Call;
import stub.Fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrCustomUtil {
    private static final String PENDING = "1";

    /** The pending applications among rows (by netprid), as stored. */
    private static List<Map<String, Object>> pending(Call c, List<Map<String, String>> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> row : rows) {
            Map<String, Object> doc = c.one("select * from bms_pr_custom_ass_doc where netprid = ? and assstatus = ?",
                    row.get("netprid"), PENDING);
            if (doc != null) out.add(doc);
        }
        return out;
    }

    private static int set(Call c, List<Map<String, Object>> docs, String state) {
        int n = 0;
        for (Map<String, Object> d : docs) {
            n += c.update("update bms_pr_custom_ass_doc set assstatus = ?, checkman = ? where netprid = ? and assstatus = ?",
                    state, c.session.user.get("username"), d.get("netprid"), PENDING);
        }
        return n;
    }

    /**
     * params [{}, rows]; stops the applications that may stop: with an agreement-price record whose state is 1, or
     * without one but in a workflow and already in agreement-price management (pcfilter 2).
     */
    public static Object stopPr(Call c) {
        List<Map<String, Object>> stops = new ArrayList<>();
        for (Map<String, Object> d : pending(c, c.rows(1))) {
            boolean noRecord = "".equals(d.get("prid"));
            if (noRecord ? !"".equals(d.get("pinstanceid")) && "2".equals(d.get("pcfilter")) : "1".equals(d.get("prstatus")))
                stops.add(d);
        }
        if (stops.isEmpty()) throw new Fail("选择的记录不允许终止");
        return "已终止" + set(c, stops, "4") + "条申请";
    }

    /**
     * params [{}, rows, confirmed]; agrees the pending applications. Unconfirmed, a price below the cost price
     * agrees nothing and answers "false|question"; otherwise "true|message".
     */
    public static Object batAss(Call c) {
        List<Map<String, Object>> docs = pending(c, c.rows(1));
        if (!c.bool(2)) {
            StringBuilder low = new StringBuilder();
            for (Map<String, Object> d : docs) {
                if (new BigDecimal((String) d.get("price")).compareTo(new BigDecimal((String) d.get("cbj"))) < 0)
                    low.append("记录").append(d.get("netprid")).append("协议价低于成本价\n");
            }
            if (low.length() > 0) return "false|" + low + "确定同意?";
        }
        return "true|已同意" + set(c, docs, "2") + "条申请";
    }

    /** params [{}, rows]; refuses the pending applications; answers the message shown. */
    public static Object batNoPass(Call c) {
        return "已不同意" + set(c, pending(c, c.rows(1)), "3") + "条申请";
    }
}

// Stand-in for the back-end server used by runs and tests: handlers of the BA class
// com.ebig.ba.bainterface.PhoneAppBAInterface (sign-in, the version check, stages and salesmen, the
// receipt approval, own contact details, entrustments and reimbursement bills).
package stub.ba;

import stub.Call;
import stub.Fail;
import stub.Json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhoneAppBAInterface {

    /** params [username, password]; answers the session cookie text and what the app keeps of the user. */
    public static Object login(Call c) {
        String username = c.str(0);
        String password = c.str(1);
        Map<String, Object> row = username.isEmpty() ? null : c.one("select * from pub_user where username = ?", username);
        if (row == null || password.isEmpty() || !password.equals(row.get("password"))) throw new Fail("用户名或密码错误");
        Map<String, String> user = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) user.put(e.getKey(), (String) e.getValue());
        List<Map<String, Object>> modules = c.query("select m.pmodule_id, m.pmodulename, m.appname, m.mainclassname,"
                + " m.module_id, m.icon from phone_user_module u join phone_module m on m.module_id = u.module_id"
                + " where u.username = ? order by m.sortno, m.module_id", username);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sessionid", c.server.newSession(user));
        out.put("username", user.get("username"));
        out.put("employeename", user.get("employeename"));
        out.put("phonemodules", Json.write(modules));
        out.put("sessioncustomid", user.get("sessioncustomid"));
        out.put("account_type", "1".equals(user.get("account_type")) ? "1" : "0");
        out.put("validhours", "8");
        return out;
    }

    /** params [{}, platform]; the newest version known for the platform. */
    public static Object retVersion(Call c) {
        Map<String, Object> v = c.one("select versioncode, versionname, memo from app_version where platform = ?", c.str(1));
        if (v == null) throw new Fail("没有版本信息");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("versionCode", v.get("versioncode"));
        out.put("versionName", v.get("versionname"));
        out.put("memo", v.get("memo"));
        return out;
    }

    /**
     * moduleid FuncBmssarecquery, params [{}, agree, row]: records 同意/不同意 and the user on the receipt line
     * (a row with sarecdtlid) or else on the receipt (sarecid); success "false" when no such row exists.
     */
    public static Object checkByMan(Call c) {
        if (!"FuncBmssarecquery".equals(c.moduleid)) throw new Fail("未知的模块: " + c.moduleid);
        String flag = c.bool(1) ? "同意" : "不同意";
        Map<String, String> row = c.map(2);
        String man = c.session.user.get("username");
        String line = row.get("sarecdtlid");
        int n = line != null && !line.isEmpty()
                ? c.update("update bms_sa_rec_dtl_query set checkflag = ?, checkman = ? where sarecdtlid = ?", flag, man, line)
                : c.update("update bms_sa_rec_doc set checkflag = ?, checkman = ? where sarecid = ?", flag, man, row.get("sarecid"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", n > 0 ? "true" : "false");
        return out;
    }
    /** {"success": "true"} when a row was changed, else "false" (the screens read data.success). */
    private static Map<String, Object> officeSuccess(int changed) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", changed > 0 ? "true" : "false");
        return out;
    }

    /** params [{}]; {"rows": [the signed-in user's own contact record]}. */
    public static Object retPersonInfo(Call c) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("rows", c.query("select employeeopcode, employeename, mobile, phone, outemail from bms_personinfo"
                + " where bms_employeeid = ?", c.session.user.get("employeeid")));
        return out;
    }

    /** params [{}, {mobile, phone, outemail}]; stores them on the signed-in user's own record. */
    public static Object updatePersonInfo(Call c) {
        Map<String, String> row = c.map(1);
        return officeSuccess(c.update("update bms_personinfo set mobile = ?, phone = ?, outemail = ? where bms_employeeid = ?",
                row.get("mobile"), row.get("phone"), row.get("outemail"), c.session.user.get("employeeid")));
    }

    /** params [{}, wbdid, "同意" | "不同意!"]; records the signed-in user's decision on a pending entrustment. */
    public static Object EntrusteDapprove(Call c) {
        String opinion = c.str(2);
        return officeSuccess(c.update("update bms_entrusted set chkflag = ?, chkmemo = ?, chkmanid = ?, chkdate = current_timestamp"
                + " where wbdid = ? and chkflag is null", "同意".equals(opinion) ? "1" : "2", opinion,
                c.session.user.get("employeeid"), c.str(1)));
    }

    /** params [{}, memo, requested finish date (yyyy-M-d)]; stores a new pending entrustment of the signed-in user. */
    public static Object EntrusteDapproveCommit(Call c) {
        String memo = c.str(1).trim();
        if (memo.isEmpty()) throw new Fail("委办内容不能为空");
        java.util.regex.Matcher d = java.util.regex.Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(c.str(2).trim());
        java.time.LocalDate reqdate;
        try {
            if (!d.matches()) throw new java.time.DateTimeException(c.str(2));
            reqdate = java.time.LocalDate.of(Integer.parseInt(d.group(1)), Integer.parseInt(d.group(2)), Integer.parseInt(d.group(3)));
        } catch (java.time.DateTimeException e) {
            throw new Fail("要求完成日期不对: " + c.str(2));
        }
        return officeSuccess(c.update("insert into bms_entrusted(wbdid, credate, employeeid, memo, reqdate)"
                + " values ('WB' || next value for bms_entrusted_seq, current_timestamp, ?, ?, ?)",
                c.session.user.get("employeeid"), memo, java.sql.Date.valueOf(reqdate)));
    }

    /** params [{}, {conditions}]; {"rows": [the pending reimbursement bills, upper-case keys]}. */
    public static Object searchBxList(Call c) {
        List<Map<String, Object>> rows = new java.util.ArrayList<>();
        for (Map<String, Object> r : c.query("select bill_id, bill_no, bill_type_name, user_name, department_name,"
                + " sum_amount, remark, project_name, create_date, approve_flow_id from bx_bill where flag is null"
                + " order by bill_id")) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : r.entrySet()) {
                String k = e.getKey();
                row.put("approve_flow_id".equals(k) ? k : k.toUpperCase(java.util.Locale.ROOT), e.getValue());
            }
            rows.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("rows", rows);
        return out;
    }

    /** params [{}, {approve_flow_id, bill_id, memo, disagreememo, flag}]; records the decision on a pending bill. */
    public static Object ApproveBx(Call c) {
        Map<String, String> cond = c.map(1);
        String flag = cond.get("flag");
        if (!"1".equals(flag) && !"10".equals(flag)) throw new Fail("审批标志不对: " + flag);
        return officeSuccess(c.update("update bx_bill set flag = ?, approve_memo = ?, approver = ?, approve_date = current_timestamp"
                + " where bill_id = ? and approve_flow_id = ? and flag is null", flag, cond.get("memo"),
                c.session.user.get("username"), cond.get("bill_id"), cond.get("approve_flow_id")));
    }

    /** params [{}]; the stages the signed-in user may query, as data.rows of stageid/stagename. */
    public static Object retStage(Call c) {
        return Map.of("rows", c.query("select stageid, stagename from user_stage where username = ? order by stageid",
                c.session.user.get("username")));
    }

    /** params [{}]; the salesmen the signed-in user may choose, as data.rows of opcode/employeename/employeeid. */
    public static Object retSaler(Call c) {
        return Map.of("rows", c.query("select opcode, employeename, employeeid from user_saler where username = ? order by opcode",
                c.session.user.get("username")));
    }
}

// Stand-in for the back-end server used by runs and tests: handlers of the BA class
// com.ebig.ba.bainterface.PhoneAppBAInterface (sign-in and the version check).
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

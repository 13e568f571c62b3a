// Stand-in for the back-end server used by runs and tests: handlers of the BA class
// com.ebig.ba.bainterface.SoInputBAInterface (the shop: current customer, business-scope check, cart,
// delivery addresses, order). Data: stubs/sql/70_shop.sql.
package stub.ba;

import stub.Call;
import stub.Fail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the shop's requests for the session's current customer, which is the value stored in the
 * session attributes under sessioncustomid (set by doClearSessionInfo), or else the user's saved
 * value; every other handler fails with a prompt when that customer is empty or "0". Cart lines
 * are scoped by username and customer, and adding goods refreshes the unit price from
 * ScmGoodsNomatchQuery, updating the goods' existing line or inserting one. doGuideSave prices the
 * order from the stored cart lines, not from the request rows, numbers it max(docid)+1, writes the
 * order header and its detail lines, and leaves the cart as it is; doDeleteShopcar removes lines
 * separately.
 */
public class SoInputBAInterface {
    private static final String CUSTOMER = "sessioncustomid";

    /** The session's current customer: the one set by doClearSessionInfo, else the user's saved one. */
    private static String customer(Call c) {
        Object v = c.session.attrs.getOrDefault(CUSTOMER, c.session.user.get(CUSTOMER));
        String id = v == null ? "" : v.toString();
        if (id.isEmpty() || "0".equals(id)) throw new Fail("请先选择客户");
        return id;
    }

    private static String user(Call c) {
        return c.session.user.get("username");
    }

    private static Map<String, Object> answer(String key, Object value) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(key, value);
        return out;
    }

    /**
     * params [{}, map]; each session_ key the map holds sets that session value ("" clears it):
     * session_customid (the current customer), session_customname, session_salesid.
     */
    public static Object doClearSessionInfo(Call c) {
        Map<String, String> m = c.map(1);
        if (m.containsKey("session_customid")) {
            String id = m.get("session_customid");
            if (!id.isEmpty() && c.one("select customid from pub_customer_crm_v where customid = ?", id) == null)
                throw new Fail("客户不存在: " + id);
            c.session.attrs.put(CUSTOMER, id);
        }
        for (String k : new String[] {"session_customname", "session_salesid"}) {
            if (m.containsKey(k)) c.session.attrs.put(k, m.get(k));
        }
        return answer("success", "true");
    }

    /** params [{}, [goods]]; "" when the current customer may buy every goods, else the message naming those outside its scope. */
    public static Object jyfwcheck(Call c) {
        String customid = customer(c);
        StringBuilder out = new StringBuilder();
        for (Map<String, String> row : c.rows(1)) {
            Map<String, Object> g = c.one("select g.goodsname, s.scopename, cs.customid from shop_goods g"
                    + " left join shop_scope s on s.scopeid = g.scopeid"
                    + " left join shop_customer_scope cs on cs.scopeid = g.scopeid and cs.customid = ?"
                    + " where g.goodsid = ?", customid, row.getOrDefault("goodsid", ""));
            if (g == null) throw new Fail("没有这个品种: " + row.get("goodsid"));
            if (((String) g.get("customid")).isEmpty()) {
                out.append(g.get("goodsname")).append("(").append(g.get("scopename")).append(")超出客户经营范围,确定要添加吗?");
            }
        }
        return out.toString();
    }

    /** params [{}, [rows], op]: insertorupdateshoppingcar (by goodsid), updateshoppingcar / deleteshoppingcar (by shopcarid). */
    public static Object modShoppingcar(Call c) {
        String op = c.str(2);
        String username = user(c);
        String customid = customer(c);
        int n = 0;
        for (Map<String, String> row : c.rows(1)) {
            if ("deleteshoppingcar".equals(op)) {
                n += c.update("delete from shop_cart where shopcarid = ? and username = ? and customid = ?",
                        row.getOrDefault("shopcarid", ""), username, customid);
                continue;
            }
            int qty = qty(row.get("goodsqty"));
            if ("updateshoppingcar".equals(op)) {
                n += c.update("update shop_cart set goodsqty = ? where shopcarid = ? and username = ? and customid = ?",
                        qty, row.getOrDefault("shopcarid", ""), username, customid);
            } else if ("insertorupdateshoppingcar".equals(op)) {
                String goodsid = row.getOrDefault("goodsid", "");
                Map<String, Object> g = c.one("select unitprice from ScmGoodsNomatchQuery where goodsid = ? and sessioncustomid = ?",
                        goodsid, customid);
                if (g == null) throw new Fail("没有这个品种: " + goodsid);
                int k = c.update("update shop_cart set goodsqty = ?, unitprice = ? where username = ? and customid = ? and goodsid = ?",
                        qty, g.get("unitprice"), username, customid, goodsid);
                if (k == 0) {
                    k = c.update("insert into shop_cart(username, customid, goodsid, goodsqty, unitprice) values (?, ?, ?, ?, ?)",
                            username, customid, goodsid, qty, g.get("unitprice"));
                }
                n += k;
            } else {
                throw new Fail("未知的操作: " + op);
            }
        }
        return answer("count", String.valueOf(n));
    }

    private static int qty(String s) {
        try {
            int q = Integer.parseInt(s == null ? "" : s.trim());
            if (q >= 1) return q;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Fail("请输入采购数量!");
    }

    /** params [{}]; {rows: the current customer's cart}. */
    public static Object returnCarGoods(Call c) {
        return answer("rows", cart(c, user(c), customer(c)));
    }

    private static List<Map<String, Object>> cart(Call c, String username, String customid) {
        return c.query("select s.shopcarid, s.goodsid, g.goodsopcode as opcode, g.goodsname, g.goodstype, g.prodarea,"
                + " g.goodsunit, s.goodsqty, s.unitprice from shop_cart s join shop_goods g on g.goodsid = s.goodsid"
                + " where s.username = ? and s.customid = ? order by s.shopcarid", username, customid);
    }

    /** params [{}]; {rows: the current customer's delivery addresses}. */
    public static Object rettargetpos(Call c) {
        return answer("rows", c.query("select targetposid, targetposname from shop_targetpos where customid = ?"
                + " order by targetposid", customer(c)));
    }

    /** params [{}, [cart rows], {targetpostid, targetpostname, docmemo}]; stores the order with the rows' cart lines, answers its number. */
    public static Object doGuideSave(Call c) {
        String username = user(c);
        String customid = customer(c);
        List<Map<String, String>> rows = c.rows(1);
        Map<String, String> head = c.map(2);
        if (rows.isEmpty()) throw new Fail("购物车中还没有商品,请选择要采购的商品");
        Map<String, Object> pos = c.one("select targetposname from shop_targetpos where targetposid = ? and customid = ?",
                head.getOrDefault("targetpostid", ""), customid);
        if (pos == null) throw new Fail("请选择送货地址");
        List<Map<String, Object>> lines = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, String> row : rows) {
            Map<String, Object> line = c.one("select goodsid, goodsqty, unitprice from shop_cart"
                    + " where shopcarid = ? and username = ? and customid = ?", row.getOrDefault("shopcarid", ""), username, customid);
            if (line == null) throw new Fail("购物车中没有这个品种: " + row.get("goodsname"));
            BigDecimal sum = new BigDecimal((String) line.get("unitprice")).multiply(new BigDecimal((String) line.get("goodsqty")));
            line.put("total_line", sum);
            total = total.add(sum);
            lines.add(line);
        }
        int docid = Integer.parseInt((String) c.one("select coalesce(max(docid), 0) + 1 as n from shop_order").get("n"));
        String docno = "SO" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", docid);
        c.update("insert into shop_order values (?, ?, ?, ?, ?, ?, ?, ?, ?)", docid, docno, username, customid,
                head.get("targetpostid"), pos.get("targetposname"), head.getOrDefault("docmemo", ""), total,
                new Timestamp(System.currentTimeMillis()));
        for (int i = 0; i < lines.size(); i++) {
            Map<String, Object> l = lines.get(i);
            c.update("insert into shop_order_dtl values (?, ?, ?, ?, ?, ?)", docid, i + 1, l.get("goodsid"),
                    l.get("goodsqty"), l.get("unitprice"), l.get("total_line"));
        }
        return docno;
    }

    /** params [{}, [cart rows]]; removes those rows from the current customer's cart. */
    public static Object doDeleteShopcar(Call c) {
        String username = user(c);
        String customid = customer(c);
        int n = 0;
        for (Map<String, String> row : c.rows(1)) {
            n += c.update("delete from shop_cart where shopcarid = ? and username = ? and customid = ?",
                    row.getOrDefault("shopcarid", ""), username, customid);
        }
        return answer("count", String.valueOf(n));
    }
}

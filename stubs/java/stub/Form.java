// Stand-in for the back-end server used by runs and tests: decodes x-www-form-urlencoded text (request
// bodies and query strings) and turns the ajaxParams_/ajaxParamsValue_ fields that BAMethod writes back
// into the positional parameters of a BA call.
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Form {
    private Form() {
    }

    /**
     * Splits "a=1&b=2" into a map (a later duplicate wins). A pair without '=' has the value "".
     * The text may be the raw bytes read as ISO-8859-1; %XX escapes and such raw bytes are decoded as UTF-8.
     */
    static Map<String, String> parse(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.put(name, value);
        }
        return out;
    }

    /** Lenient URL decoding: '+' is a space, a '%' not followed by two hex digits stays as it is. */
    static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                bytes.write(' ');
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c < 0x100) {
                bytes.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    /**
     * The BA parameters: String: -> String, Boolean: -> Boolean, Object: -> Map (Object:null = empty map),
     * StringArray: -> List of String, ObjectArray: -> List of Map (an element "" = empty map),
     * emptyArray: -> empty List.
     */
    static List<Object> baParams(Map<String, String> form) {
        int n;
        try {
            n = Integer.parseInt(form.getOrDefault("paramsLength", "0").trim());
        } catch (NumberFormatException e) {
            throw new Fail("paramsLength 不对: " + form.get("paramsLength"));
        }
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String spec = form.get("ajaxParams_" + i);
            if (spec == null) throw new Fail("缺少参数 ajaxParams_" + i);
            int colon = spec.indexOf(':');
            String tag = colon < 0 ? spec : spec.substring(0, colon);
            String rest = colon < 0 ? "" : spec.substring(colon + 1);
            switch (tag) {
                case "String":
                    params.add(form.getOrDefault(rest, ""));
                    break;
                case "Boolean":
                    params.add(Boolean.valueOf("true".equals(form.get(rest))));
                    break;
                case "Object":
                    params.add("null".equals(rest) ? new LinkedHashMap<String, String>() : map(form, rest));
                    break;
                case "StringArray": {
                    List<String> list = new ArrayList<>();
                    for (String name : names(rest)) list.add(form.getOrDefault(form.getOrDefault(name, ""), ""));
                    params.add(list);
                    break;
                }
                case "ObjectArray": {
                    List<Map<String, String>> list = new ArrayList<>();
                    for (String name : names(rest)) list.add(map(form, form.getOrDefault(name, "")));
                    params.add(list);
                    break;
                }
                case "emptyArray":
                    params.add(new ArrayList<Object>());
                    break;
                default:
                    throw new Fail("不支持的参数类型: " + spec);
            }
        }
        return params;
    }

    /** "k1,ajaxParamsValue_3;k2,ajaxParamsValue_4;" -> {k1: value of field 3, k2: value of field 4}. */
    private static Map<String, String> map(Map<String, String> form, String entries) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String entry : entries.split(";")) {
            if (entry.isEmpty()) continue;
            int comma = entry.lastIndexOf(',');
            if (comma < 0) throw new Fail("参数格式不对: " + entries);
            m.put(entry.substring(0, comma), form.getOrDefault(entry.substring(comma + 1), ""));
        }
        return m;
    }

    /** "ajaxParams_1_0,ajaxParams_1_1," -> its non-empty names. */
    private static List<String> names(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(",")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }
}

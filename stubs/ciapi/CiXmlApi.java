// Stand-in for the remote CI XML API (query.aspx) that the app posts to: a small working replacement
// for tests and local runs; accounts live in memory, data comes from ciapi-data.txt beside this file.
// Run from the project root: java stubs/ciapi/CiXmlApi.java PORT
package ciapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CiXmlApi {
    static final String DATA_FILE = "stubs/ciapi/ciapi-data.txt";
    static final String PATH = "/cixmlapi/query.aspx";

    private final HttpServer server;
    private final Map<String, List<String[]>> data = new LinkedHashMap<>(); // kind -> records (fields after the kind)
    private final Map<String, String> accounts = new ConcurrentHashMap<>(); // name -> password
    private final Set<String> validated = ConcurrentHashMap.newKeySet();    // name + '\0' + password

    private CiXmlApi(int port) throws IOException {
        for (String line : Files.readAllLines(Path.of(DATA_FILE), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(java.util.Arrays.copyOfRange(f, 1, f.length));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static CiXmlApi start(int port) {
        try {
            return new CiXmlApi(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + PATH; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) {
        CiXmlApi api = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println(api.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            reply = answer(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply = error("500", "Internal error: " + e);
        }
        byte[] out = ("<CIMessage><message><![CDATA[<ci_message_reply>" + reply
                + "</ci_message_reply>]]></message></CIMessage>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** Computes the inner content of ci_message_reply for one posted body. */
    String answer(String body) {
        int start = body.indexOf("<![CDATA[");
        int end = start < 0 ? -1 : body.indexOf("]]>", start);
        if (end < 0) return error("500", "Malformed request: no CDATA message");
        Element root;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = dbf.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(body.substring(start + 9, end).trim()))).getDocumentElement();
        } catch (Exception e) {
            return error("500", "Malformed request: " + e.getMessage());
        }
        Element params = first(root, "params");
        String type = root.getTagName();
        if (type.equals("ci_mobile_support_request")) return support(params);
        if (!type.matches("ci_(gt_countrylist|gt_lookup3|gt_tax_duty|rulings_search|rulings_detail|dpl_lookup)_request"))
            return error("400", "Unknown request");
        if (params == null || !validated.contains(params.getAttribute("user") + "\0" + params.getAttribute("password")))
            return error("100", "Invalid user or password");
        switch (type) {
            case "ci_gt_countrylist_request": return countries();
            case "ci_gt_lookup3_request": return lookup(q(params, "hs_code"), q(params, "hs_desc"), q(params, "country"));
            case "ci_gt_tax_duty_request": return dutiesTaxes(q(params, "hs_code"), q(params, "country_destination"), q(params, "country_origin"));
            case "ci_rulings_search_request": return rulings(q(params, "search_text"));
            case "ci_rulings_detail_request": return rulingDetail(q(params, "ruling_number"));
            default: return dpl(q(params, "first_name"), q(params, "last_name"));
        }
    }

    private String support(Element params) {
        String name = text(params, "mobile_user"), pass = text(params, "mobile_password");
        Element req = params == null ? null : first(params, "mobile_request");
        String type = req == null ? "" : req.getAttribute("type");
        switch (type) {
            case "create_user":
                if (accounts.putIfAbsent(name, pass) != null) return error("610", "An account with this name already exists");
                return error("600", "Account created. A confirmation eMail was sent; validate the account to use it.");
            case "resend_email":
                return error("630", "Confirmation eMail sent again");
            case "validate_user":
                if (!pass.equals(accounts.get(name))) return error("660", "Invalid username or password");
                validated.add(name + "\0" + pass);
                return error("650", "Account validated");
            default:
                return error("400", "Unknown request");
        }
    }

    private String countries() {
        StringBuilder sb = new StringBuilder();
        for (String[] c : rows("country"))
            sb.append("<country>").append(el("country_name", c[0])).append(el("country_id", c[1]))
              .append(el("country_cd", c[2])).append(el("tariff_country_id", c[3]))
              .append(el("tariff_country_cd", c[4])).append("</country>");
        return sb.toString();
    }

    private String lookup(String hsCode, String hsDesc, String tariffId) {
        if (tariffId.isEmpty())
            tariffId = rows("country").stream().filter(c -> c[2].equals("us")).map(c -> c[3]).findFirst().orElse("");
        String tid = tariffId;
        if (rows("country").stream().noneMatch(c -> c[3].equals(tid))) return error("200", "Unknown tariff country");
        String code = hsCode.replaceAll("[.\\s]", "");
        String[] words = hsDesc.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<String[]> lines = new ArrayList<>();
        for (String[] t : rows("tariff")) if (t[0].equals(tid)) lines.add(t);
        StringBuilder sb = new StringBuilder();
        for (String[] t : lines) {
            String digits = digits(t[1]), desc = t[2].toLowerCase(Locale.ROOT);
            if (!digits.startsWith(code)) continue;
            boolean all = true;
            for (String w : words) all &= desc.contains(w);
            if (!all) continue;
            long children = lines.stream().map(o -> digits(o[1])).filter(d -> d.length() > digits.length() && d.startsWith(digits)).count();
            StringBuilder ptr = new StringBuilder();
            for (String kv : t[3].split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0) ptr.append('{').append(kv.substring(0, eq).trim()).append('|').append(kv.substring(eq + 1).trim()).append('}');
            }
            sb.append("<gt_search_result>").append(el("hs_code", t[1])).append(el("hs_desc", t[2]))
              .append(el("ptr_desc", ptr.toString())).append(el("children", String.valueOf(children))).append("</gt_search_result>");
        }
        return sb.toString();
    }

    private String dutiesTaxes(String hsCode, String dest, String origin) {
        if (rows("country").stream().noneMatch(c -> c[1].equals(dest))) return error("200", "Unknown destination country");
        String code = digits(hsCode);
        StringBuilder sb = new StringBuilder();
        for (String[] d : pick("duty", dest, code, origin))
            sb.append("<Duty>").append(el("duty_long_name", d[3])).append(el("tariff_calculation", d[4]))
              .append(el("calculation_base", d[5])).append("</Duty>");
        String[] names = {"tax_name", "tax_type", "tax_calculation", "tax_calculation_base", "tax_min", "tax_max", "formula", "notes"};
        for (String[] t : pick("tax", dest, code, origin)) {
            sb.append("<Tax>");
            for (int i = 0; i < names.length; i++) sb.append(el(names[i], i + 3 < t.length ? t[i + 3] : ""));
            sb.append("</Tax>");
        }
        return sb.toString();
    }

    /** Per name (field 3): the entry of the origin's own if any matches, else a general one; longest code prefix wins. */
    private List<String[]> pick(String kind, String dest, String code, String origin) {
        Map<String, String[]> best = new LinkedHashMap<>();
        for (String[] e : rows(kind)) {
            if (!e[0].equals(dest) || !(e[2].equals("*") || e[2].equals(origin))) continue;
            String prefix = e[1].equals("*") ? "" : digits(e[1]);
            if (!code.startsWith(prefix)) continue;
            String[] cur = best.get(e[3]);
            if (cur == null || rank(e, origin) > rank(cur, origin)) best.put(e[3], e);
        }
        return new ArrayList<>(best.values());
    }

    private static int rank(String[] e, String origin) {
        return (e[2].equals(origin) ? 1000 : 0) + (e[1].equals("*") ? 0 : digits(e[1]).length());
    }

    private String rulings(String text) {
        String s = text.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (String[] r : rows("ruling"))
            if (r[0].toLowerCase(Locale.ROOT).contains(s) || r[1].toLowerCase(Locale.ROOT).contains(s))
                sb.append("<ruling>").append(el("ruling_number", r[0])).append(el("ruling_title", r[1])).append("</ruling>");
        return sb.toString();
    }

    private String rulingDetail(String number) {
        for (String[] r : rows("ruling"))
            if (r[0].equalsIgnoreCase(number.trim())) {
                String html = "<p><b>" + htmlText(r[0]) + ": " + htmlText(r[1]) + "</b></p><p><b>TARIFF NO.: " + r[2]
                        + "</b></p><p>" + htmlText(r[3]) + "</p>";
                return el("ruling_detail", html);
            }
        return error("300", "Ruling not found");
    }

    private String dpl(String first, String last) {
        String f = first.trim().toLowerCase(Locale.ROOT), l = last.trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (String[] p : rows("party")) {
            String name = p[0].toLowerCase(Locale.ROOT);
            if (!name.contains(f) || !name.contains(l)) continue;
            sb.append("<party_search_result><party_info>").append(el("party_name", p[0])).append(el("party_type", p[1]))
              .append(el("effective_date", p[2])).append(el("expiration_date", p[3])).append(el("source_desc", p[4]))
              .append("</party_info>");
            for (String[] a : rows("address"))
                if (a[0].equals(p[0]))
                    sb.append("<party_address>").append(el("address", a[1])).append(el("city", a[2]))
                      .append(el("state_province", a[3])).append(el("postal_code", a[4])).append(el("country", a[5]))
                      .append(el("date_added", a[6])).append("</party_address>");
            sb.append("</party_search_result>");
        }
        return sb.toString();
    }

    // ---- helpers ----

    private List<String[]> rows(String kind) { return data.getOrDefault(kind, List.of()); }

    private static String digits(String s) { return s.replaceAll("[^0-9]", ""); }

    private static Element first(Element parent, String tag) {
        NodeList nl = parent.getElementsByTagName(tag);
        return nl.getLength() > 0 ? (Element) nl.item(0) : null;
    }

    /** The value attribute of the first element named tag beneath params, or "". */
    private static String q(Element params, String tag) {
        Element e = first(params, tag);
        return e == null ? "" : e.getAttribute("value");
    }

    private static String text(Element params, String tag) {
        Element e = params == null ? null : first(params, tag);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String error(String code, String description) {
        return "<error code=\"" + esc(code) + "\" description=\"" + esc(description) + "\"/>";
    }

    private static String el(String name, String value) { return "<" + name + " value=\"" + esc(value) + "\"/>"; }

    private static String htmlText(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** Attribute escaping; control characters (newlines too) become character references so the reply stays on one line. */
    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c < 0x20 || c == 0x85 || c == 0x2028 || c == 0x2029) sb.append("&#").append((int) c).append(';');
                    else sb.append(c);
            }
        }
        return sb.toString();
    }
}

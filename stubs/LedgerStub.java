/*
 * Stand-in for the ledger's PHP server (/employer-ledger-api.php?action=...), which can't be had here:
 * a small in-memory HTTP server on this machine's loopback, answering the routes the screen calls.
 * Start it with: java -cp <android-all jar, for org.json> stubs/LedgerStub.java 8765
 * Tests start it in-process with LedgerStub.start(0). Nothing is kept after it stops.
 */
package com.calsaren.finance;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LedgerStub {
    static final int PAGE = 10;
    private static final List<String> KINDS = Arrays.asList("claim", "receipt", "payment", "expense");
    private static final List<String> KIND_NAMES = Arrays.asList("طلب", "دریافت", "پرداخت", "هزینه");
    private static final List<String> SLOTS = Arrays.asList("receipt", "document", "voice");
    private final List<JSONObject> employers = new ArrayList<>();
    private final List<JSONObject> projects = new ArrayList<>();
    private final List<JSONObject> entries = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, Integer> keys = new HashMap<>();
    private int lastId;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        LedgerStub stub = new LedgerStub();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/employer-ledger-api.php", stub::handle);
        server.start();
        return server;
    }

    private static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
            byte[] in = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> parts = new LinkedHashMap<>();
            JSONObject body = contentType.startsWith("multipart/") ? multipart(contentType, in, parts)
                    : in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8));
            String action = String.valueOf(query.get("action"));
            if ("file".equals(action)) {
                String key = number(query, "id") + "/" + query.get("slot");
                if (!files.containsKey(key)) throw new Refusal(404, "فایل پیدا نشد.");
                out = files.get(key);
                type = types.get(key);
            } else {
                out = answer(action, query, body, parts).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal refusal) {
            code = refusal.code;
            out = error(refusal.getMessage());
        } catch (Exception failure) {
            code = 400;
            out = error(String.valueOf(failure.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(out);
        }
    }

    private static byte[] error(String text) {
        return new JSONObject(Map.of("error", text)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject answer(String action, Map<String, String> query, JSONObject body, Map<String, byte[]> parts) throws Exception {
        switch (action) {
            case "view": return view(number(query, "employer_id"), number(query, "project_id"), number(query, "before"), "1".equals(query.get("include_expenses")));
            case "add_employer": return once(body, () -> add(employers, new JSONObject().put("name", name(body))));
            case "add_project": return once(body, () -> add(projects, new JSONObject().put("name", name(body))
                    .put("employer_id", find(employers, body.getInt("employer_id")).getInt("id")).put("closed_at", JSONObject.NULL)));
            case "close": {
                JSONObject project = find(projects, body.getInt("project_id"));
                if (project.isNull("closed_at")) project.put("closed_at", LocalDate.now().toString());
                return new JSONObject().put("id", project.getInt("id"));
            }
            case "save": return once(body, () -> {
                if (!find(projects, body.getInt("project_id")).isNull("closed_at")) throw new Refusal(409, "این پروژه بسته شده است.");
                JSONObject entry = add(entries, fields(new JSONObject().put("project_id", body.getInt("project_id")).put("revision", 1), body));
                for (String slot : SLOTS) {
                    if (!parts.containsKey(slot)) continue;
                    files.put(entry.getInt("id") + "/" + slot, parts.get(slot));
                    types.put(entry.getInt("id") + "/" + slot, parts.get(slot + ":type") == null ? "application/octet-stream"
                            : new String(parts.get(slot + ":type"), StandardCharsets.UTF_8));
                }
                return entry;
            });
            case "entry": return new JSONObject().put("entry", find(entries, number(query, "id")));
            case "edit": {
                JSONObject entry = find(entries, body.getInt("id"));
                if (entry.getInt("revision") != body.getInt("revision")) throw new Refusal(409, "این ثبت در این فاصله تغییر کرده است؛ دوباره باز کنید.");
                if (body.optString("reason").trim().isEmpty()) throw new Refusal(400, "دلیل اصلاح را وارد کنید.");
                fields(entry, body).put("revision", entry.getInt("revision") + 1).put("reason", body.getString("reason"));
                return new JSONObject().put("id", entry.getInt("id"));
            }
            case "report": return report(number(query, "employer_id"), number(query, "project_id"));
            default: throw new Refusal(404, "عملیات ناشناخته است.");
        }
    }

    /**
     * A request_key already seen gives the id it made the first time.
     */
    private JSONObject once(JSONObject body, java.util.concurrent.Callable<JSONObject> work) throws Exception {
        String key = body.optString("request_key");
        if (!key.isEmpty() && keys.containsKey(key)) return new JSONObject().put("id", keys.get(key));
        int id = work.call().getInt("id");
        if (!key.isEmpty()) keys.put(key, id);
        return new JSONObject().put("id", id);
    }

    private JSONObject add(List<JSONObject> rows, JSONObject row) throws Exception {
        rows.add(row.put("id", ++lastId));
        return row;
    }

    private static JSONObject fields(JSONObject entry, JSONObject body) throws Exception {
        for (String key : new String[] {"kind", "amount", "currency", "occurred_on", "description"}) entry.put(key, body.getString(key));
        return entry;
    }

    private static String name(JSONObject body) {
        String name = body.optString("name").trim();
        if (name.isEmpty()) throw new Refusal(400, "نام را وارد کنید.");
        return name;
    }

    private static int number(Map<String, String> query, String key) {
        return query.containsKey(key) ? Integer.parseInt(query.get(key)) : 0;
    }

    private static JSONObject find(List<JSONObject> rows, int id) {
        for (JSONObject row : rows) if (row.optInt("id") == id) return row;
        throw new Refusal(404, "پیدا نشد (#" + id + ").");
    }

    private List<JSONObject> rows(List<JSONObject> rows, String key, int id) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) if (row.optInt(key) == id) found.add(row);
        return found;
    }

    private JSONObject view(int employerId, int projectId, int before, boolean expenses) throws Exception {
        JSONObject data = new JSONObject();
        if (employerId == 0) {
            return data.put("employers", new JSONArray(employers));
        }
        data.put("employer", find(employers, employerId));
        List<JSONObject> own = rows(projects, "employer_id", employerId);
        data.put("projects", new JSONArray(own));
        List<JSONObject> counted = new ArrayList<>();
        if (projectId == 0) {
            for (JSONObject project : own) counted.addAll(rows(entries, "project_id", project.getInt("id")));
            return data.put("totals", totals(counted, expenses));
        }
        JSONObject project = find(projects, projectId);
        counted = rows(entries, "project_id", projectId);
        data.put("project", project).put("totals", totals(counted, expenses));
        JSONArray page = new JSONArray();
        int next = 0;
        for (int i = counted.size() - 1; i >= 0; i--) {
            JSONObject entry = counted.get(i);
            if (before != 0 && entry.getInt("id") >= before) continue;
            if (page.length() == PAGE) {
                next = page.getJSONObject(PAGE - 1).getInt("id");
                break;
            }
            JSONArray attachments = new JSONArray();
            for (String slot : SLOTS) if (files.containsKey(entry.getInt("id") + "/" + slot)) attachments.put(slot);
            page.put(new JSONObject(entry.toString()).put("display_date", entry.getString("occurred_on")).put("attachments", attachments));
        }
        return data.put("entries", page).put("next", next);
    }

    /**
     * One row per currency, in the order the currencies first appear.
     */
    private static JSONArray totals(List<JSONObject> counted, boolean expenses) throws Exception {
        Map<String, BigDecimal[]> sums = new LinkedHashMap<>();
        for (JSONObject entry : counted) {
            BigDecimal[] sum = sums.computeIfAbsent(entry.getString("currency"), key -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            int kind = KINDS.indexOf(entry.getString("kind"));
            sum[kind] = sum[kind].add(new BigDecimal(entry.getString("amount")));
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, BigDecimal[]> sum : sums.entrySet()) {
            BigDecimal[] s = sum.getValue();
            JSONObject row = new JSONObject().put("currency", sum.getKey()).put("claims", s[0].toPlainString())
                    .put("receipts", s[1].toPlainString()).put("payments", s[2].toPlainString())
                    .put("balance", s[0].subtract(s[1]).add(s[2]).toPlainString());
            if (expenses) row.put("expenses", s[3].toPlainString()).put("accrual_profit", s[0].subtract(s[3]).toPlainString())
                    .put("cash_result", s[1].subtract(s[2]).subtract(s[3]).toPlainString());
            rows.put(row);
        }
        return rows;
    }

    private JSONObject report(int employerId, int projectId) throws Exception {
        JSONArray lines = new JSONArray();
        line(lines, "title", "گزارش گردش حساب کارفرما | " + LocalDate.now());
        for (JSONObject employer : employerId == 0 ? employers : List.of(find(employers, employerId))) {
            line(lines, "heading", "کارفرما: " + employer.getString("name"));
            List<JSONObject> counted = new ArrayList<>();
            for (JSONObject project : rows(projects, "employer_id", employer.getInt("id"))) {
                if (projectId != 0 && project.getInt("id") != projectId) continue;
                line(lines, "subheading", "پروژه: " + project.getString("name") + " (#" + project.getInt("id") + ")"
                        + (project.isNull("closed_at") ? "" : " | بسته " + project.getString("closed_at")));
                for (JSONObject entry : rows(entries, "project_id", project.getInt("id"))) {
                    counted.add(entry);
                    line(lines, "line", entry.getString("occurred_on") + " | " + KIND_NAMES.get(KINDS.indexOf(entry.getString("kind")))
                            + " | " + entry.getString("amount") + " " + entry.getString("currency") + " | " + entry.getString("description"));
                }
            }
            JSONArray totals = totals(counted, true);
            for (int i = 0; i < totals.length(); i++) {
                JSONObject row = totals.getJSONObject(i);
                line(lines, "total", "جمع " + row.getString("currency") + ": طلب " + row.getString("claims") + " | دریافتی " + row.getString("receipts")
                        + " | پرداختی " + row.getString("payments") + " | مانده " + row.getString("balance"));
            }
        }
        return new JSONObject().put("lines", lines);
    }

    private static void line(JSONArray lines, String style, String text) throws Exception {
        lines.put(new JSONObject().put("style", style).put("text", text));
    }

    /**
     * Reads multipart/form-data: "payload" is the JSON body; every other part is kept by name, with
     * its type under name + ":type".
     */
    private static JSONObject multipart(String contentType, byte[] in, Map<String, byte[]> parts) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(in, StandardCharsets.ISO_8859_1);
        JSONObject body = new JSONObject();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            int at = head.indexOf("name=\"") + 6;
            String name = head.substring(at, head.indexOf('"', at));
            int typeAt = head.indexOf("Content-Type: ");
            if ("payload".equals(name)) body = new JSONObject(new String(content, StandardCharsets.UTF_8));
            else parts.put(name, content);
            if (typeAt >= 0) parts.put(name + ":type", head.substring(typeAt + 14).trim().getBytes(StandardCharsets.ISO_8859_1));
        }
        return body;
    }
}

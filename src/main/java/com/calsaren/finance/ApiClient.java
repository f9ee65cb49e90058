/*
 * Sends JSON requests and multipart uploads over HttpURLConnection and turns each reply into a
 * JSONObject or an ApiError. open points every connection at base, rewriting URLs that start with
 * ORIGIN, and sets the timeouts. request and sendEmployerEntry build a body and hand it to send,
 * and both then finish in answer. answer reads at most ReceiptFile.LIMIT bytes of the reply and
 * disconnects whether it succeeds or throws. The body has to be written before answer runs,
 * because asking for the response code completes the request.
 */
package com.calsaren.finance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Talks JSON to the ledger server at base; URLs on ORIGIN, which the screen names, go to base too.
 */
final class ApiClient {
    /**
     * open rewrites absolute URLs that begin with this prefix onto base, so ORIGIN +
     * "/files/a.png" is fetched as base + "/files/a.png".
     */
    static final String ORIGIN = "https://ledger.example";
    private final String base;

    ApiClient(String base) {
        this.base = base;
    }

    /**
     * A non-2xx answer, carrying the server's error text and the HTTP code.
     */
    static final class ApiError extends IOException {
        /**
         * HTTP status of the failed reply, such as 404 or 409.
         */
        final int code;

        ApiError(String message, int code) {
            super(message);
            this.code = code;
        }
    }

    HttpURLConnection open(String url) throws IOException {
        // Only a leading match is replaced; any other URL is opened exactly as given.
        if (url.startsWith(ORIGIN)) url = base + url.substring(ORIGIN.length());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Waits up to 15 s to connect and 30 s for each read before throwing.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * GET without a body, POST of the JSON body with one.
     */
    JSONObject request(String route, JSONObject body) throws Exception {
        // When body is null nothing is written, so the connection keeps HttpURLConnection's
        // default method, GET.
        HttpURLConnection connection = open(base + route);
        if (body != null) {
            send(connection, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return answer(connection);
    }

    /**
     * multipart/form-data POST: the body as "payload", each file under its slot, the voice as "voice".
     */
    JSONObject sendEmployerEntry(String route, JSONObject body, LinkedHashMap<String, ReceiptFile> files, File voice) throws Exception {
        // A random UUID in the boundary makes it unlikely that any part's bytes contain it.
        String boundary = "----ledger" + UUID.randomUUID();
        // The whole multipart body is built in memory first, so send can declare its exact length.
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        part(parts, boundary, "payload", null, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        // LinkedHashMap iteration keeps the file slots in the order they were added.
        for (Map.Entry<String, ReceiptFile> file : files.entrySet()) {
            ReceiptFile value = file.getValue();
            part(parts, boundary, file.getKey(), value.name, value.type, value.bytes);
        }
        // The voice file is read whole into memory, with no size limit at this point.
        if (voice != null) part(parts, boundary, "voice", voice.getName(), "audio/mp4", Files.readAllBytes(voice.toPath()));
        // The closing delimiter, with its trailing two dashes, ends the multipart body.
        parts.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = open(base + route);
        send(connection, "multipart/form-data; boundary=" + boundary, parts.toByteArray());
        return answer(connection);
    }

    private static void part(ByteArrayOutputStream parts, String boundary, String name, String file, String type, byte[] bytes) throws IOException {
        // Double quotes are removed from the filename so it cannot close the quoted parameter
        // early; a part with no file gets no filename parameter at all.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (file == null ? "" : "; filename=\"" + file.replace("\"", "") + "\"")
                + "\r\nContent-Type: " + type + "\r\n\r\n";
        parts.write(head.getBytes(StandardCharsets.UTF_8));
        parts.write(bytes);
        parts.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpURLConnection connection, String type, byte[] bytes) throws IOException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        // Fixed-length streaming sends the body without buffering it in the connection; the
        // declared length must equal the bytes written.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
        }
    }

    private static JSONObject answer(HttpURLConnection connection) throws Exception {
        try {
            int code = connection.getResponseCode();
            // A 2xx reply is read from the input stream and anything else from the error stream,
            // which may be null when the server sent no body.
            InputStream stream = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (stream != null) {
                try (InputStream input = stream) {
                    // A reply longer than ReceiptFile.LIMIT makes read throw IOException instead
                    // of returning.
                    text = new String(ReceiptFile.read(input, ReceiptFile.LIMIT), StandardCharsets.UTF_8);
                }
            }
            if (code / 100 != 2) {
                String error = "";
                // A body that is not JSON, or has no "error" field, leaves error empty, so for
                // example a bare 500 becomes the generic Persian message with "(500)".
                try { error = new JSONObject(text).optString("error"); } catch (Exception ignored) { }
                throw new ApiError(error.isEmpty() ? "خطای سرور (" + code + ")" : error, code);
            }
            return new JSONObject(text);
        } finally {
            // Runs after the result is returned and after any exception as well.
            connection.disconnect();
        }
    }
}

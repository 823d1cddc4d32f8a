/*
 * Sends HTTP requests to one fixed origin and returns the raw response bytes, with a JSON wrapper
 * and a multipart PDF upload built on top of request. request shares session state with the
 * WebView through the global CookieManager: it sends the stored cookie for ORIGIN and stores every
 * Set-Cookie header it receives. Redirects, 401 and 403 become Failure with an authentication
 * status, and other statuses of 400 or more become Failure carrying the server's "error" text when
 * the body is JSON. json and pdf both go through request, so the path check, timeouts and cookie
 * handling apply to them as well.
 */
package fr.fenvanor.terrain;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class Api {
    /** The platform's origin; the "terrain.origin" setting points it elsewhere, for instance at a local server. */
    static final String ORIGIN = System.getProperty("terrain.origin", "https://terrain-service.example");

    /**
     * Carries a status so callers can tell session problems from other errors; redirects and
     * non-JSON replies in json are also reported as 401.
     */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Returns the full body for statuses below 300; a null body sends no request body, and
     * contentType is then unused.
     */
    byte[] request(String method, String path, byte[] body, String contentType) throws Exception {
        // Keeps the URL built below on ORIGIN and under /api/, so "/api/../x" and "/files/a" are
        // both rejected before any connection is made.
        if (!path.startsWith("/api/") || path.startsWith("//") || path.contains("..")) {
            throw new Exception("Adresse de document invalide.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        // Without this, a 3xx would be followed silently; here it reaches the status checks and is
        // reported as a 401.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json, application/pdf, image/*");
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int status = connection.getResponseCode();
            // Cookies are stored before any status check, so even a 401 or 3xx reply updates the
            // session; the null-key test skips the status-line entry that HttpURLConnection lists
            // under a null key.
            for (var field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null && field.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String value : field.getValue()) {
                        CookieManager.getInstance().setCookie(ORIGIN, value);
                    }
                }
            }
            // Writes the updated cookies to persistent storage so the next request and the WebView
            // see them.
            CookieManager.getInstance().flush();
            if (status >= 300 && status < 400) throw new Failure(401, "Connexion au compte nécessaire.");
            if (status == 401 || status == 403) throw new Failure(status, "Session expirée ou accès refusé. Reconnectez-vous pour vérifier vos droits.");
            // getErrorStream may return null, in which case the loop below is skipped and response
            // stays empty.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] response;
            try (stream) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (stream != null) {
                    byte[] buffer = new byte[8_192]; int read;
                    while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                response = output.toByteArray();
            }
            // With status 409 and body {"error":"x"} the Failure message is "x"; an empty or
            // non-JSON body keeps "Échec de synchronisation (409).".
            if (status >= 400) {
                String message = "Échec de synchronisation (" + status + ").";
                try {
                    message = new JSONObject(new String(response, StandardCharsets.UTF_8)).optString("error", message);
                } catch (Exception ignored) {}
                throw new Failure(status, message);
            }
            return response;
        } finally {
            // Runs on every path, including each thrown Failure, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    /**
     * Serialises body as UTF-8 JSON, or sends nothing when it is null, and expects a single JSON
     * object back.
     */
    JSONObject json(String method, String path, JSONObject body) throws Exception {
        byte[] bytes = request(method, path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception invalidSession) {
            // Une réponse qui n'est pas du JSON est traitée comme une session à vérifier.
            throw new Failure(401, "La connexion au service doit être vérifiée.");
        }
    }

    /**
     * Uploads the PDF as multipart/form-data with the phase and expectedVersion fields, then
     * parses the JSON reply.
     */
    JSONObject pdf(String path, String phase, int expectedVersion, byte[] pdf) throws Exception {
        // The random boundary makes it unlikely that the delimiter also appears inside the PDF
        // bytes.
        String boundary = "dp-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each text part is a delimiter line, a header, an empty line, then the value, all
        // separated by CRLF as multipart requires.
        for (String[] field : new String[][] {{"phase", phase}, {"expectedVersion", String.valueOf(expectedVersion)}}) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pdf\"; filename=\"etat-des-lieux.pdf\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(pdf);
        // The final delimiter ends with "--", which closes the multipart body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        byte[] response = request("POST", path, body.toByteArray(), "multipart/form-data; boundary=" + boundary);
        // Unlike json, a non-JSON reply here propagates as a JSONException rather than as a 401
        // Failure.
        return new JSONObject(new String(response, StandardCharsets.UTF_8));
    }
}

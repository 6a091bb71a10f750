/*
 * Stand-in for the Outlook identity endpoints (/outlook-standin/oauth2: devicecode, token with the
 * device-code and refresh grants) and mail endpoints (/outlook-standin/v1.0/me/messages: list newest
 * first, one message with its text body, its attachments), over the data file's "outlook_message"
 * records. A device code is approved after its first poll and lasts outlook.codeExpiresIn seconds
 * (system property, default 900); access tokens last an hour; a refresh token serves once.
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

class OutlookStandIn {
    static final String PREFIX = "/outlook-standin";
    private static final String MESSAGES = PREFIX + "/v1.0/me/messages";
    private static final int TOKEN_SECONDS = 3600;
    /** device code -> {expiry millis, polls} */
    private static final Map<String, long[]> CODES = new ConcurrentHashMap<>();
    /** access token -> expiry millis */
    private static final Map<String, Long> ACCESS = new ConcurrentHashMap<>();
    private static final Set<String> REFRESH = ConcurrentHashMap.newKeySet();

    static void serve(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        JSONObject out = new JSONObject();
        int status = 200;
        long now = System.currentTimeMillis();
        if (path.equals(PREFIX + "/oauth2/devicecode")) {
            // Any client_id or scope in the request is ignored here, whereas the Microsoft
            // identity platform requires a client_id.
            String code = UUID.randomUUID().toString();
            int expiresIn = Integer.getInteger("outlook.codeExpiresIn", 900);
            CODES.put(code, new long[]{now + expiresIn * 1000L, 0});
            out.put("device_code", code);
            out.put("user_code", code.substring(0, 8).toUpperCase());
            out.put("verification_uri", req.getRequestURL().toString().replace("/devicecode", "/devicelogin"));
            out.put("expires_in", expiresIn);
            out.put("interval", 1);
            out.put("message", "Enter the code " + out.get("user_code") + " at " + out.get("verification_uri"));
        } else if (path.equals(PREFIX + "/oauth2/token")) {
            String grant = req.getParameter("grant_type");
            long[] code = req.getParameter("device_code") == null ? null : CODES.get(req.getParameter("device_code"));
            String error = null;
            if ("refresh_token".equals(grant)) {
                error = REFRESH.remove(String.valueOf(req.getParameter("refresh_token"))) ? null : "invalid_grant";
            } else if (code == null) {
                error = "bad_verification_code";
            } else if (now >= code[0]) {
                CODES.remove(req.getParameter("device_code"));
                error = "expired_token";
            } else if (code[1]++ == 0) {
                error = "authorization_pending";
            } else {
                CODES.remove(req.getParameter("device_code"));
            }
            if (error != null) {
                status = 400;
                out.put("error", error);
                out.put("error_description", "expired_token".equals(error) ? "The device code has expired."
                        : "authorization_pending".equals(error) ? "Not yet signed in." : "Unknown or used grant.");
            } else {
                out.put("token_type", "Bearer");
                out.put("expires_in", TOKEN_SECONDS);
                out.put("access_token", UUID.randomUUID().toString());
                out.put("refresh_token", UUID.randomUUID().toString());
                ACCESS.put(out.getString("access_token"), now + TOKEN_SECONDS * 1000L);
                REFRESH.add(out.getString("refresh_token"));
            }
        } else if (path.startsWith(MESSAGES)) {
            String auth = String.valueOf(req.getHeader("Authorization")).replace("Bearer ", "");
            Long expiry = ACCESS.get(auth);
            String[] rest = path.substring(MESSAGES.length()).split("/");
            DynamicObject mail = rest.length > 1 && rest[1].matches("\\d+") ? DataStore.load("outlook_message", rest[1]) : null;
            if (expiry == null || now >= expiry) {
                status = 401;
                out.put("error", graphError("InvalidAuthenticationToken", "Access token is missing, invalid or expired."));
            } else if (rest.length <= 1) {
                // Only $top is read, so $select, $filter and $orderby are ignored, and unlike
                // Microsoft Graph no @odata.nextLink is returned when more messages exist.
                out.put("value", list(req.getParameter("$top")));
            } else if (mail == null) {
                status = 404;
                out.put("error", graphError("ErrorItemNotFound", "The specified object was not found in the store."));
            } else if (rest.length > 2 && "attachments".equals(rest[2])) {
                JSONArray value = new JSONArray();
                for (DynamicObject row : mail.getDynamicObjectCollection("attachments")) {
                    byte[] content = String.valueOf(row.get("content")).getBytes(StandardCharsets.UTF_8);
                    JSONObject att = new JSONObject();
                    att.put("id", String.valueOf(row.getPkValue()));
                    att.put("name", row.getString("name"));
                    att.put("contentType", row.getString("contenttype"));
                    att.put("size", content.length);
                    att.put("contentBytes", Base64.getEncoder().encodeToString(content));
                    value.add(att);
                }
                out.put("value", value);
            } else {
                out = summary(mail);
                JSONObject body = new JSONObject();
                body.put("contentType", "text");
                body.put("content", mail.getString("body"));
                out.put("body", body);
            }
        } else {
            status = 404;
            out.put("error", graphError("NotFound", "No such endpoint " + path));
        }
        Host.write(resp, status, out.toJSONString());
    }

    private static JSONArray list(String top) {
        java.util.List<DynamicObject> mails = new ArrayList<>(DataStore.all("outlook_message"));
        mails.sort((a, b) -> String.valueOf(b.getString("receivedtime")).compareTo(String.valueOf(a.getString("receivedtime"))));
        JSONArray value = new JSONArray();
        for (DynamicObject mail : mails.subList(0, Math.min(mails.size(), top == null ? 10 : Integer.parseInt(top)))) {
            value.add(summary(mail));
        }
        return value;
    }

    private static JSONObject summary(DynamicObject mail) {
        JSONObject json = new JSONObject(true);
        json.put("id", String.valueOf(mail.getPkValue()));
        json.put("subject", mail.getString("subject"));
        JSONObject address = new JSONObject();
        address.put("name", mail.getString("sendername"));
        address.put("address", mail.getString("senderaddress"));
        json.put("from", new JSONObject().fluentPut("emailAddress", address));
        json.put("receivedDateTime", mail.getString("receivedtime"));
        json.put("isRead", !mail.getBoolean("unread"));
        json.put("hasAttachments", !mail.getDynamicObjectCollection("attachments").isEmpty());
        return json;
    }

    private static JSONObject graphError(String code, String message) {
        return new JSONObject().fluentPut("code", code).fluentPut("message", message);
    }
}

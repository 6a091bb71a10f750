/*
 * Lets a signed-in user scan recent Outlook mail and turn invoice attachments into recognized
 * invoices, and separately stores files downloaded from URLs. Sign-in takes two calls:
 * requestDeviceCode, then pollForToken with the returned device code, which saves the tokens.
 * Every mail call then goes through graph, which takes the current user's token and refreshes it
 * once it has expired. Attachments found by collectAndRecognizeInvoices are handed to
 * InvoiceOpenApiService as base64 files.
 */
package kd.fi.er.business.ai.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.FileServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResponse;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * Outlook mail over HTTP: device-code sign-in and token refresh at the identity endpoints
 * (er_stdconfig outlook.authbaseurl), mail list, body and attachments at the mail endpoints
 * (outlook.graphbaseurl); the tokens are kept per user in er_outlooktoken.
 */
public class OutlookMailOpenApiService {

    private static final Log logger = LogFactory.getLog(OutlookMailOpenApiService.class);

    private static final String TOKEN_ENTITY = "er_outlooktoken";
    /**
     * offline_access asks for a refresh token alongside the access token, which refreshToken
     * depends on; Mail.Read covers the mail reads.
     */
    private static final String SCOPE = "offline_access Mail.Read";
    private static final String SIGN_IN_FIRST = "Not signed in to Outlook, please sign in first (/outlook/auth)";
    /**
     * Used when a caller gives no scan count.
     */
    private static final int DEFAULT_SCAN_COUNT = 20;

    public List<Map<String, Object>> searchMails(String keyword, Integer scanCount) {
        // Matching is a case-insensitive substring search in the subject or in the "name
        // <address>" sender text. Only the newest scanned mails are searched, and read mails never
        // match. An empty keyword matches every unread mail, and "invoice" matches a subject "Your
        // INVOICE 42".
        String key = keyword.toLowerCase();
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> mail : readMails(scanCount == null ? DEFAULT_SCAN_COUNT : scanCount)) {
            if (Boolean.TRUE.equals(mail.get("unread")) && (String.valueOf(mail.get("subject")).toLowerCase().contains(key)
                    || String.valueOf(mail.get("sender")).toLowerCase().contains(key))) {
                result.add(mail);
            }
        }
        return result;
    }

    public List<Map<String, Object>> readMails(int count) {
        // Fetches one page, newest first, holding at most count mails; %20 is the encoded space in
        // the ordering clause.
        JSONObject page = graph("/me/messages?$top=" + count
                + "&$orderby=receivedDateTime%20desc&$select=id,subject,from,receivedDateTime,isRead,hasAttachments");
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < page.getJSONArray("value").size(); i++) {
            JSONObject mail = page.getJSONArray("value").getJSONObject(i);
            // A mail without a from field gets an empty sender, which shows as "null <null>".
            JSONObject from = mail.getJSONObject("from") == null ? new JSONObject() : mail.getJSONObject("from").getJSONObject("emailAddress");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", mail.getString("id"));
            row.put("subject", mail.getString("subject"));
            row.put("sender", from.getString("name") + " <" + from.getString("address") + ">");
            row.put("receivedTime", mail.getString("receivedDateTime"));
            // A missing isRead reads as false, so such a mail counts as unread.
            row.put("unread", !mail.getBooleanValue("isRead"));
            row.put("hasAttachments", mail.getBooleanValue("hasAttachments"));
            result.add(row);
        }
        return result;
    }

    public List<Map<String, Object>> readMailContent(String keyword, Integer scanCount) {
        List<Map<String, Object>> mails = searchMails(keyword, scanCount);
        for (Map<String, Object> mail : mails) {
            // Makes one extra request per matching mail. The Prefer header that http sends with a
            // bearer token asks for text bodies.
            JSONObject body = graph("/me/messages/" + mail.get("id") + "?$select=body").getJSONObject("body");
            mail.put("body", body == null ? null : body.getString("content"));
        }
        return mails;
    }

    public List<Map<String, Object>> collectAndRecognizeInvoices(String keyword, Integer scanCount, Long costCompanyId, Long companyId, Long costDeptId, Long deptId, Long applierId) {
        InvoiceOpenApiService invoiceService = new InvoiceOpenApiService();
        List<Map<String, Object>> mails = searchMails(keyword, scanCount);
        for (Map<String, Object> mail : mails) {
            // Each mail gets its own bill model carrying the same company, department and applier
            // ids.
            BillInvoiceModel bill = new BillInvoiceModel();
            bill.setCostCompanyId(costCompanyId);
            bill.setCompanyId(companyId);
            bill.setCostDeptId(costDeptId);
            bill.setDeptId(deptId);
            bill.setApplierId(applierId);
            bill.setFileList(new ArrayList<>());
            // Attachments are fetched only when the mail reports some. contentBytes holds each
            // file attachment's content as base64, which is the form the invoice service uploads.
            JSONArray attachments = Boolean.TRUE.equals(mail.get("hasAttachments"))
                    ? graph("/me/messages/" + mail.get("id") + "/attachments").getJSONArray("value") : new JSONArray();
            for (int i = 0; i < attachments.size(); i++) {
                InvoiceFileModel file = new InvoiceFileModel();
                file.setFileName(attachments.getJSONObject(i).getString("name"));
                file.setFileBase64(attachments.getJSONObject(i).getString("contentBytes"));
                bill.getFileList().add(file);
            }
            // Results are put on the mail's own map, so the returned list is the matched mails
            // with their invoices and failures added.
            InvoiceRecognizeResponse recognized = invoiceService.recognizeInvoices(bill);
            mail.put("invoices", recognized.getInvoiceList());
            mail.put("failures", recognized.getFailedList());
        }
        return mails;
    }

    public List<Map<String, Object>> batchDownloadAndUpload(List<String> urls) {
        List<Map<String, Object>> files = new ArrayList<>();
        for (String url : urls) {
            // Only the URL is given, so each name is taken from the URL.
            files.add(Collections.singletonMap("url", url));
        }
        return batchDownloadAndUploadWithName(files);
    }

    /** Each file {url, fileName (default: the URL's last path part)} downloaded and stored with the file service. */
    public List<Map<String, Object>> batchDownloadAndUploadWithName(List<Map<String, Object>> files) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> file : files) {
            String url = (String) file.get("url");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("url", url);
            try {
                String name = (String) file.get("fileName");
                if (name == null || name.isEmpty()) {
                    // The name is the URL-decoded last path segment; for example,
                    // .../docs/my%20report.pdf gives "my report.pdf". A path ending in a slash
                    // gives an empty name, which is stored as "file".
                    String path = new URL(url).getPath();
                    name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
                }
                row.put("fileName", name.isEmpty() ? "file" : name);
                // The download passes errorBody false, so an error status fails the row instead of
                // storing the error page.
                row.put("fileUrl", FileServiceHelper.upload((String) row.get("fileName"), http(url, null, null, false)));
                row.put("success", true);
                row.put("message", "success");
            } catch (IOException | RuntimeException e) {
                logger.warn("Download of {} failed: {}", url, e.getMessage());
                row.put("success", false);
                row.put("message", "Download failed: " + e.getMessage());
            }
            result.add(row);
        }
        return result;
    }

    public Map<String, Object> requestDeviceCode() {
        // The answer's device code must be passed to pollForToken. Meanwhile the user enters the
        // user code at the verification URL.
        JSONObject json = identity("/devicecode", "scope", SCOPE);
        if (json.containsKey("error")) {
            throw new KDBizException("Outlook sign-in request failed: " + json.getString("error_description"));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("deviceCode", json.getString("device_code"));
        result.put("userCode", json.getString("user_code"));
        result.put("verificationUrl", json.getString("verification_uri"));
        result.put("expiresIn", json.getInteger("expires_in"));
        result.put("interval", json.getInteger("interval"));
        result.put("message", json.getString("message"));
        return result;
    }

    public Map<String, Object> pollForToken(String deviceCode, Integer interval) {
        // Polls every interval seconds, or every 5 when the interval is null or negative. Each
        // slow_down adds 5, so 5 becomes 10, then 15.
        int wait = interval == null || interval < 0 ? 5 : interval;
        // Blocks the calling thread. The loop ends only on a token, on an error other than
        // authorization_pending or slow_down, or on interruption.
        while (true) {
            JSONObject json = identity("/token", "grant_type", "urn:ietf:params:oauth:grant-type:device_code", "device_code", deviceCode);
            String error = json.getString("error");
            if (error == null) {
                return saveToken(json, "Signed in to Outlook");
            }
            if ("slow_down".equals(error)) {
                wait += 5;
            } else if (!"authorization_pending".equals(error)) {
                throw new KDBizException("Outlook sign-in failed (" + error + "): " + json.getString("error_description"));
            }
            try {
                Thread.sleep(wait * 1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a business
                // error.
                Thread.currentThread().interrupt();
                throw new KDBizException("Outlook sign-in was interrupted");
            }
        }
    }

    public Map<String, Object> refreshToken() {
        DynamicObject token = storedToken();
        // Needs a stored refresh token; the tokens in the refresh answer then replace the stored
        // ones.
        if (token == null || token.getString("refreshtoken") == null) {
            throw new KDBizException(SIGN_IN_FIRST);
        }
        JSONObject json = identity("/token", "grant_type", "refresh_token", "refresh_token", token.getString("refreshtoken"), "scope", SCOPE);
        if (json.containsKey("error")) {
            throw new KDBizException("Outlook token refresh failed (" + json.getString("error") + "), please sign in again");
        }
        return saveToken(json, "Outlook token refreshed");
    }

    private DynamicObject storedToken() {
        // Tokens belong to the current request's user; if several rows exist, the first is used.
        DynamicObject[] rows = BusinessDataServiceHelper.load(TOKEN_ENTITY, "id,userid,accesstoken,refreshtoken,expiretime",
                new QFilter[]{new QFilter("userid", "=", RequestContext.get().getCurrUserId())});
        return rows.length == 0 ? null : rows[0];
    }

    private Map<String, Object> saveToken(JSONObject json, String message) {
        DynamicObject token = storedToken();
        // Creates the user's row on first sign-in; later calls overwrite it, so each user keeps
        // one set of tokens.
        if (token == null) {
            token = BusinessDataServiceHelper.newDynamicObject(TOKEN_ENTITY);
            token.set("userid", RequestContext.get().getCurrUserId());
        }
        token.set("accesstoken", json.getString("access_token"));
        token.set("refreshtoken", json.getString("refresh_token"));
        // Expiry is an absolute time in milliseconds: expires_in 3600 gives now plus 3,600,000. A
        // missing expires_in gives now, so the next accessToken call refreshes.
        token.set("expiretime", System.currentTimeMillis() + json.getLongValue("expires_in") * 1000L);
        SaveServiceHelper.save(new DynamicObject[]{token});
        logger.info("Outlook token stored for user {}", token.get("userid"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("message", message);
        result.put("userId", token.get("userid"));
        result.put("expiresIn", json.getLongValue("expires_in"));
        return result;
    }

    /** The current user's access token, refreshed first when it has expired. */
    private String accessToken() {
        DynamicObject token = storedToken();
        if (token == null) {
            throw new KDBizException(SIGN_IN_FIRST);
        }
        // refreshToken returns only a status map, so the new access token is read back from the
        // saved row.
        if (token.getLong("expiretime") <= System.currentTimeMillis()) {
            refreshToken();
            token = storedToken();
        }
        return token.getString("accesstoken");
    }

    private JSONObject graph(String path) {
        String base = ErStdConfig.get("outlook.graphbaseurl");
        // The body is parsed even for error statuses (errorBody true), so an error object in the
        // JSON is what signals failure.
        JSONObject json = JSON.parseObject(new String(http((base == null ? "https://graph.microsoft.com/v1.0" : base) + path,
                null, accessToken(), true), StandardCharsets.UTF_8));
        if (json.get("error") instanceof JSONObject) {
            throw new KDBizException("Outlook mail request failed: " + json.getJSONObject("error").getString("message"));
        }
        return json;
    }

    /** POSTs the form (with the client id) to the identity endpoint; error answers come back as they are. */
    private JSONObject identity(String path, String... pairs) {
        String base = ErStdConfig.get("outlook.authbaseurl");
        String clientId = ErStdConfig.get("outlook.clientid");
        // client_id always comes first and is empty when not configured. Values are URL-encoded
        // and names are appended as given, so pairs must alternate name and value; for example,
        // scope becomes scope=offline_access+Mail.Read.
        StringBuilder form = new StringBuilder("client_id=").append(clientId == null ? "" : clientId);
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return JSON.parseObject(new String(http((base == null ? "https://login.microsoftonline.com/common/oauth2/v2.0" : base) + path,
                form.toString(), null, true), StandardCharsets.UTF_8));
    }

    /** GETs the URL (POSTs the form when given) and answers the body; an error status throws unless errorBody. */
    private static byte[] http(String url, String form, String bearer, boolean errorBody) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows 10 s to connect and 30 s per read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Only mail calls carry a bearer token, and they also ask for text bodies.
            if (bearer != null) {
                conn.setRequestProperty("Authorization", "Bearer " + bearer);
                conn.setRequestProperty("Prefer", "outlook.body-content-type=\"text\"");
            }
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Without errorBody, an error status fails here. With it, the error stream is read so
            // the caller can parse the error JSON.
            if (conn.getResponseCode() >= 400 && !errorBody) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until the end of the stream; a missing stream gives an empty body.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            // Every I/O failure, including error statuses raised above, becomes a business error
            // naming the URL.
            throw new KDBizException("Request to " + url + " failed: " + e.getMessage());
        }
    }
}

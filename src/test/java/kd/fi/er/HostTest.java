/*
 * Starts the embedded host once for the class on a free port with the stub data file, then sends
 * real HTTP requests to it. The test checks that GET query parameters and POST JSON bodies reach
 * the same controller checks as direct calls, and that an unknown path answers with a "No route"
 * message.
 */
package kd.fi.er;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** The host serves the controllers the way the platform does: routes, GET and POST binding. */
public class HostTest {
    private static Server server;
    private static String base;

    @BeforeAll
    public static void start() throws Exception {
        server = Host.start(0, "stubs/data/data.json");
        // Port 0 lets the system pick a free port, so the real one is read back from the first
        // connector.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    public static void stop() throws Exception {
        server.stop();
    }

    public static JSONObject http(String method, String path, String body) throws Exception {
        return http(method, path, body, "application/json");
    }

    public static JSONObject http(String method, String path, String body, String contentType) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status 400 and above, the body is read from the error stream, because getInputStream
        // would throw and the failure body still needs parsing.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The body is read one byte at a time until the end of the stream, then decoded as UTF-8
        // and parsed as JSON.
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    void getBindsQueryParametersAndPostBindsTheBody() throws Exception {
        // An empty name query value must produce the same "400" answer as calling the controller
        // directly.
        JSONObject dept = http("GET", "/fi-er/dept/query?name=&userId=1", null);
        assertEquals("400", dept.getString("errorCode"));
        assertEquals("Parameter 'name' cannot be empty", dept.getString("message"));
        // The body binds into the request model, so billId 5 without formId reaches the same rule
        // as in the direct test.
        JSONObject change = http("POST", "/fi-er/bill/changeApplier", "{\"newApplierId\": 1, \"billId\": 5}");
        assertEquals("formId is required when using billId", change.getString("message"));
        JSONObject unknown = http("POST", "/fi-er/nothing", "{}");
        assertTrue(unknown.getString("message").startsWith("No route"));
    }
}

/* Stand-in for the platform's ApiRequestContext: holds the current HTTP request per thread and reads its body. */
package kd.bos.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiRequestContext {
    private static final ThreadLocal<ApiRequestContext> CURRENT = new ThreadLocal<>();
    private final HttpServletRequest request;
    private String postData;

    private ApiRequestContext(HttpServletRequest request) {
        this.request = request;
    }

    public static void initThreadLocal(HttpServletRequest request, HttpServletResponse response) {
        CURRENT.set(new ApiRequestContext(request));
    }

    public static ApiRequestContext get() {
        return CURRENT.get();
    }

    public String getPostData() {
        if (postData == null) {
            try (InputStream in = request.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                postData = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return postData;
    }
}

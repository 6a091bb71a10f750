/* Stand-in for the platform's ApiStreamUtil: writes text to the HTTP response. */
package kd.bos.openapi.kcf.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ApiStreamUtil {
    public static void writeData(String data, HttpServletResponse response, String contentType) {
        try {
            response.setContentType(contentType + ";charset=UTF-8");
            response.getOutputStream().write(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
            response.flushBuffer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

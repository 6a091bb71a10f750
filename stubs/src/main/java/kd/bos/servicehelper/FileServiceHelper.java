/*
 * Stand-in for the platform's file service: bytes kept in memory under a URL
 * {base}/fileservice/{key}/{name} that the host serves (base set by the host; else relative).
 */
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FileServiceHelper {
    public static final String PATH = "/fileservice/";
    private static final Map<String, Object[]> FILES = new ConcurrentHashMap<>();
    private static volatile String baseUrl = "";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /** Stores the bytes and answers the file's URL. */
    public static String upload(String fileName, byte[] content) {
        String key = UUID.randomUUID().toString().replace("-", "");
        FILES.put(key, new Object[]{fileName, content.clone()});
        try {
            return baseUrl + PATH + key + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored bytes of the URL (or of its path), null when none. */
    public static byte[] download(String url) {
        Object[] file = FILES.get(key(url));
        return file == null ? null : (byte[]) file[1];
    }

    /** The stored file's name, null when the URL names no stored file. */
    public static String getFileName(String url) {
        Object[] file = FILES.get(key(url));
        return file == null ? null : (String) file[0];
    }

    public static boolean delete(String url) {
        return FILES.remove(key(url)) != null;
    }

    private static String key(String url) {
        int at = url == null ? -1 : url.indexOf(PATH);
        return at < 0 ? "" : url.substring(at + PATH.length()).split("/")[0];
    }
}

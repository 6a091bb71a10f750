package kd.fi.er.business.utils;

import java.util.List;

public class AttachmentUtils {

    public static void uploadWithoutView(String entityNumber, Long pkId, List<String> fileUrls) {
        throw new UnsupportedOperationException();
    }
}

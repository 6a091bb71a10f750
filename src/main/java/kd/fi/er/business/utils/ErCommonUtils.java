package kd.fi.er.business.utils;


public class ErCommonUtils {

    public static Long getPk(Object value) {
        throw new UnsupportedOperationException();
    }
}

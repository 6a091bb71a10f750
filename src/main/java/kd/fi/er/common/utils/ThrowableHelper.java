/*
 * Produces the stack-trace text by printing it into a PrintWriter over an in-memory StringWriter.
 */
package kd.fi.er.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具：给出异常的完整文本（类型、消息与堆栈，含 cause）。
 */
public class ThrowableHelper {

    public static String toString(Throwable t) {
        // A null throwable gives an empty string instead of an exception.
        if (t == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

/*
 * Stand-in for the platform's service dispatch: "cloud.app.service" is looked up in the mapping
 * files bizservice.properties (the project's own services, in src/main/resources) and
 * stub-bizservice.properties (outside services' stand-ins, in stubs/), and the method with that
 * name and argument count is invoked by reflection on one instance per service.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();
    private static Properties mapping;

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "." + appId + "." + serviceName;
        Object service = INSTANCES.computeIfAbsent(key, DispatchServiceHelper::create);
        int count = params == null ? 0 : params.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " with " + count + " arguments on service " + key);
    }

    private static synchronized Object create(String key) {
        if (mapping == null) {
            mapping = new Properties();
            for (String file : new String[]{"bizservice.properties", "stub-bizservice.properties"}) {
                try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream(file)) {
                    if (in != null) {
                        mapping.load(in);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        String className = mapping.getProperty(key);
        if (className == null) {
            throw new IllegalArgumentException("No service registered for " + key);
        }
        try {
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

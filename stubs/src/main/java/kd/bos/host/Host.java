/*
 * The stand-in host: does the platform's part of serving this plug-in and no more. It loads the
 * data file (system property "data", default stubs/data/data.json), starts the IMAP server of its
 * mailboxes (LocalMailServer), runs the project's AppStarters, and serves on 127.0.0.1 (system property "port", default 8080) every method of the
 * @ApiController classes at /{controller}{mapping}{method mapping}, the custom servlet at
 * /fi-er/customservlet/ErCustomServletApi, with the RequestContext of the header X-User-Id (else
 * the data file's default user), the files of the file service stand-in at /fileservice/, and the
 * Outlook stand-in under /outlook-standin. A "${port}" in a configuration value (er_stdconfig) of
 * the data file becomes the port served.
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.servicehelper.FileServiceHelper;

public class Host {
    private static final Log logger = LogFactory.getLog(Host.class);
    public static final String SERVLET_PATH = "/fi-er/customservlet/ErCustomServletApi";
    private static final String[] APP_STARTERS = {"kd.fi.er.web.appstart.AlipayAppStarter"};
    private static final long STARTER_WAIT_MS = 2000;
    private static final String CONTROLLER_PACKAGE = "kd.fi.er";

    private final Map<String, Method> routes = new TreeMap<>();
    private final Map<Class<?>, Object> controllers = new java.util.HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("port", "8080"));
        String data = System.getProperty("data", "stubs/data/data.json");
        Server server = start(port, data);
        server.join();
    }

    /** Loads the data file, runs the AppStarters and starts serving; port 0 picks a free port. */
    public static Server start(int port, String dataFile) throws Exception {
        LocalMailServer.startFor(DataLoader.load(dataFile));
        for (String starter : APP_STARTERS) {
            runStarter((AppStarter) Class.forName(starter).getDeclaredConstructor().newInstance());
        }
        Host host = new Host();
        host.scan();
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(host.new Dispatcher()), "/*");
        server.setHandler(context);
        server.start();
        FileServiceHelper.setBaseUrl("http://127.0.0.1:" + connector.getLocalPort());
        for (kd.bos.dataentity.entity.DynamicObject config : kd.bos.servicehelper.DataStore.all("er_stdconfig")) {
            if (String.valueOf(config.get("value")).contains("${port}")) {
                config.set("value", config.getString("value").replace("${port}", String.valueOf(connector.getLocalPort())));
                kd.bos.servicehelper.DataStore.save(config);
            }
        }
        logger.info("host serving {} routes on http://127.0.0.1:{}", host.routes.size(), connector.getLocalPort());
        return server;
    }

    /**
     * Runs a starter on a thread of its own; one still running after STARTER_WAIT_MS is interrupted
     * (the Alipay client's connect() waits until connected, and its server cannot be reached here).
     */
    public static void runStarter(AppStarter starter) throws InterruptedException {
        Thread thread = new Thread(starter::start, starter.getClass().getSimpleName());
        thread.start();
        thread.join(STARTER_WAIT_MS);
        if (thread.isAlive()) {
            logger.warn("{} still running after {} ms: interrupted", thread.getName(), STARTER_WAIT_MS);
            thread.interrupt();
            thread.join();
        }
    }

    private void scan() throws Exception {
        Enumeration<URL> roots = getClass().getClassLoader().getResources(CONTROLLER_PACKAGE.replace('.', '/'));
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                scanDir(new File(root.toURI()), CONTROLLER_PACKAGE);
            }
        }
    }

    private void scanDir(File dir, String pkg) throws Exception {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                scanDir(f, pkg + "." + f.getName());
            } else if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
                Class<?> cls = Class.forName(pkg + "." + f.getName().replace(".class", ""));
                ApiController api = cls.getAnnotation(ApiController.class);
                if (api == null) {
                    continue;
                }
                ApiMapping mapping = cls.getAnnotation(ApiMapping.class);
                String base = "/" + api.value() + (mapping == null ? "" : mapping.value());
                for (Method m : cls.getMethods()) {
                    ApiGetMapping get = m.getAnnotation(ApiGetMapping.class);
                    ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
                    if (get != null) {
                        routes.put("GET " + base + get.value(), m);
                    } else if (post != null) {
                        routes.put("POST " + base + post.value(), m);
                    }
                }
            }
        }
    }

    private Object controller(Class<?> cls) throws ReflectiveOperationException {
        synchronized (controllers) {
            Object c = controllers.get(cls);
            if (c == null) {
                c = cls.getDeclaredConstructor().newInstance();
                controllers.put(cls, c);
            }
            return c;
        }
    }

    private class Dispatcher extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String user = req.getHeader("X-User-Id");
            RequestContext base = RequestContext.get();
            RequestContext.set(user == null || user.trim().isEmpty() ? null
                    : new RequestContext(base.getTenantId(), Long.parseLong(user.trim())));
            String path = req.getRequestURI();
            try {
                if (path.startsWith(OutlookStandIn.PREFIX)) {
                    OutlookStandIn.serve(req, resp);
                    return;
                }
                if (SERVLET_PATH.equals(path)) {
                    Object servlet = Class.forName("kd.fi.er.web.openapi.ErCustomServletApi").getDeclaredConstructor().newInstance();
                    servlet.getClass().getMethod("doAction", HttpServletRequest.class, HttpServletResponse.class).invoke(servlet, req, resp);
                    return;
                }
                if (path.startsWith(FileServiceHelper.PATH)) {
                    byte[] file = FileServiceHelper.download(path);
                    if (file == null) {
                        write(resp, 404, error("No file " + path));
                    } else {
                        resp.setContentType("application/octet-stream");
                        resp.getOutputStream().write(file);
                    }
                    return;
                }
                Method method = routes.get(req.getMethod() + " " + path);
                if (method == null) {
                    write(resp, 404, error("No route for " + req.getMethod() + " " + path));
                    return;
                }
                Object result = method.invoke(controller(method.getDeclaringClass()), bind(method, req));
                write(resp, 200, JSON.toJSONString(result));
            } catch (InvocationTargetException e) {
                logger.error("request {} failed", path, e.getCause());
                write(resp, 500, error(String.valueOf(e.getCause())));
            } catch (Exception e) {
                logger.error("request {} failed", path, e);
                write(resp, 400, error(String.valueOf(e)));
            } finally {
                RequestContext.set(null);
            }
        }
    }

    private static Object[] bind(Method method, HttpServletRequest req) throws IOException {
        Parameter[] params = method.getParameters();
        List<Object> args = new ArrayList<>();
        if ("GET".equals(req.getMethod())) {
            for (Parameter p : params) {
                String value = req.getParameter(p.getName());
                args.add(value == null || (value.isEmpty() && p.getType() != String.class) ? null : TypeUtils.castToJavaBean(value, p.getType()));
            }
            return args.toArray();
        }
        if (params.length == 0) {
            return new Object[0];
        }
        ApiRequestContext.initThreadLocal(req, null);
        String body = ApiRequestContext.get().getPostData();
        if (params.length == 1 && !isSimple(params[0].getType())) {
            args.add(body == null || body.trim().isEmpty() ? null : JSON.parseObject(body, params[0].getParameterizedType()));
            return args.toArray();
        }
        JSONObject json = body == null || body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
        for (Parameter p : params) {
            args.add(json.getObject(p.getName(), p.getParameterizedType()));
        }
        return args.toArray();
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class;
    }

    private static String error(String message) {
        JSONObject json = new JSONObject();
        json.put("status", false);
        json.put("message", message);
        return json.toJSONString();
    }

    static void write(HttpServletResponse resp, int status, String body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
}

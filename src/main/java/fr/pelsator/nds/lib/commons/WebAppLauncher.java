package fr.pelsator.nds.lib.commons;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts one web server of the project (NSAS, NCAS) in an embedded Tomcat 9. Only the @WebListener
 * and @WebServlet classes of the given package (and its sub-packages) are registered, and the given
 * folder serves the JSP views.
 *
 * Usage: WebAppLauncher &lt;http port&gt; &lt;webapp folder&gt; &lt;package&gt;
 * e.g. WebAppLauncher 8080 src/main/webapp/nsas fr.pelsator.nds.nsas.web
 */
public class WebAppLauncher {

    private static final Logger _log = LoggerFactory.getLogger(WebAppLauncher.class);

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(args);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                tomcat.stop();
                tomcat.destroy();
            } catch (Exception e) {
                _log.error("Tomcat stop", e);
            }
        }));

        tomcat.getServer().await();
    }

    /**
     * Starts the server and returns the running Tomcat.
     */
    public static Tomcat start(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(Integer.parseInt(args[0]));
        tomcat.getConnector();

        // Default servlet and JSP servlet; no classpath scan, the classes are registered below
        Context context = tomcat.addWebapp("", new File(args[1]).getAbsolutePath());
        StandardJarScanner jarScanner = new StandardJarScanner();
        jarScanner.setScanClassPath(false);
        context.setJarScanner(jarScanner);

        for (Class<?> c : findClasses(args[2])) {
            if (c.isAnnotationPresent(WebListener.class)) {
                _log.info("Listener {}", c.getName());
                context.addApplicationListener(c.getName());
            }
            WebServlet ws = c.getAnnotation(WebServlet.class);
            if (ws != null) {
                String name = ws.name().isEmpty() ? c.getName() : ws.name();
                Wrapper wrapper = Tomcat.addServlet(context, name, c.getName());
                wrapper.setLoadOnStartup(ws.loadOnStartup());
                String[] patterns = ws.urlPatterns().length > 0 ? ws.urlPatterns() : ws.value();
                for (String pattern : patterns) {
                    _log.info("Servlet {} on {}", c.getName(), pattern);
                    context.addServletMappingDecoded(pattern, name);
                }
            }
        }

        tomcat.start();
        return tomcat;
    }

    /**
     * Classes of a package and its sub-packages, from class folders and jars of the classpath.
     */
    static List<Class<?>> findClasses(String packageName) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String packagePath = packageName.replace('.', '/');
        List<String> names = new ArrayList<>();

        for (URL url : Collections.list(loader.getResources(packagePath))) {
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(packagePath + "/") && n.endsWith(".class")).forEach(names::add);
                }
            } else {
                Path root = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.map(p -> packagePath + "/" + root.relativize(p).toString().replace(File.separatorChar, '/')).filter(n -> n.endsWith(".class")).forEach(names::add);
                }
            }
        }

        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (!name.contains("$")) {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            }
        }
        return classes;
    }
}

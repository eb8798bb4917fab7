/*
 * Builds a web plug-in jar at test time: the system compiler compiles a small Javalin plugin
 * class, which is packed with a service registration into WebPlugins/hello.jar, with an empty jar
 * beside it. After start, the plugin's route must answer, the plugins command must list it, and
 * the empty jar must produce a warning.
 */
package net.solratia.solratia;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebPluginsTest extends PluginTest {

    @Test
    void loadsJavalinPluginJarsFromWebPlugins() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/demo")).resolve("HelloPlugin.java");
        Files.writeString(src, """
                package demo;
                public class HelloPlugin extends io.javalin.plugin.Plugin<Void> {
                    @Override
                    public void onStart(io.javalin.config.JavalinState state) {
                        state.routes.get("/hello", ctx -> ctx.result("hello from a web plugin"));
                    }
                }
                """);
        Path classes = dir.resolve("classes");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), "-cp", System.getProperty("java.class.path"), src.toString()));
        Path plugins = Files.createDirectories(data().resolve("WebPlugins"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("hello.jar")))) {
            add(jar, "demo/HelloPlugin.class", Files.readAllBytes(classes.resolve("demo/HelloPlugin.class")));
            // The META-INF/services entry registers demo.HelloPlugin as a provider of
            // io.javalin.plugin.Plugin.
            add(jar, "META-INF/services/io.javalin.plugin.Plugin", "demo.HelloPlugin".getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream empty = new JarOutputStream(Files.newOutputStream(plugins.resolve("empty.jar")))) {
            // The jar holds no entries, so no plugin class can be found in it.
            empty.flush();
        }

        start("");
        assertEquals("hello from a web plugin", get("/hello").body());
        assertEquals("--- Loaded web plugins ---\n- HelloPlugin", command("solratia plugins"));
        assertTrue(log.contains("WARNING [SolraTia] No Javalin plugin found in empty.jar "
                + "(a class extending io.javalin.plugin.Plugin is required)."), String.join("\n", log));
    }

    private static void add(JarOutputStream jar, String name, byte[] content) throws Exception {
        jar.putNextEntry(new JarEntry(name));
        jar.write(content);
        jar.closeEntry();
    }
}

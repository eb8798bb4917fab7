package net.solratia.solratia.web.plugin;

import io.javalin.config.JavalinConfig;
import io.javalin.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.solratia.solratia.SolraTia;

/**
 * Loads Javalin {@link Plugin}s from JAR files found in a web plugins folder.
 *
 * <p>A plugin is a class extending {@link io.javalin.plugin.Plugin}. It is
 * registered on the {@link io.javalin.config.JavalinConfig} via
 * {@code config.registerPlugin(plugin)}.</p>
 *
 * JARs are loaded through a child {@link URLClassLoader} with
 * the SolraTia plugin's classloader as the parent so the web plugin can see
 * Javalin/Jetty/Paper API classes without bundling them itself.
 */
public class WebPluginLoader {

    /**
     * Consulted only when ServiceLoader finds no plugin in the JAR. Its value is a single fully
     * qualified class name.
     */
    private static final String MANIFEST_ATTR = "SolraTia-WebPlugin";

    private final SolraTia plugin;
    /**
     * Holds one entry per plugin instance. When a JAR yields several plugins, their entries share
     * one loader.
     */
    private final List<LoadedPlugin> loaded = new ArrayList<>();

    public WebPluginLoader(SolraTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Web plugins discovered from the plugins folder.
     */
    public static class Bundle {
        /**
         * Filled only by preload. registerJavalinPlugins reads it in insertion order, JAR by JAR.
         */
        final List<Plugin<?>> javalin = new ArrayList<>();
    }

    /**
     * Scan the folder for JARs and instantiate Javalin plugins.
     *
     * @param folder  The folder to scan for JARs.
     * @param enabled Whether plugin loading is enabled at all.
     * @return The bundle of successfully loaded plugins.
     */
    public Bundle preload(File folder, boolean enabled) {
        Bundle bundle = new Bundle();
        // A disabled loader, an uncreatable folder and a folder with no JARs all return an empty
        // bundle, never null.
        if (!enabled) {
            return bundle;
        }

        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create the web plugins folder at "
                    + folder.getAbsolutePath());
            return bundle;
        }

        // listFiles returns null when the path is not a readable directory. The suffix test
        // ignores case, so "X.JAR" is included.
        File[] jars = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            return bundle;
        }

        ClassLoader parent = plugin.getClass().getClassLoader();

        for (File jar : jars) {
            // Each JAR is loaded on its own: a failure is logged and the remaining JARs still
            // load. ServiceConfigurationError is an Error, so it needs its own catch.
            try {
                loadJar(jar, parent, bundle);
            } catch (Exception | ServiceConfigurationError e) {
                plugin.getLogger().severe("Failed to load Javalin plugin "
                        + jar.getName() + ": " + e.getMessage());
            }
        }
        return bundle;
    }

    private void loadJar(File jar, ClassLoader parent, Bundle bundle) throws Exception {
        URL url = jar.toURI().toURL();
        // Each JAR gets its own loader. On success the loader stays open, because the plugin's
        // classes are loaded lazily through it.
        URLClassLoader loader = new URLClassLoader(new URL[]{url}, parent);

        List<Plugin<?>> plugins;
        try {
            plugins = discover(loader, url);
        } catch (Exception | ServiceConfigurationError e) {
            // Closing here releases the file handle of a JAR that failed. The error is rethrown so
            // preload logs it.
            loader.close();
            throw e;
        }
        if (plugins.isEmpty()) {
            loader.close();
            plugin.getLogger().warning("No Javalin plugin found in "
                    + jar.getName() + " (a class extending io.javalin.plugin.Plugin is required).");
            return;
        }

        // Every plugin found in this JAR shares the same loader.
        for (Plugin<?> p : plugins) {
            bundle.javalin.add(p);
            loaded.add(new LoadedPlugin(p, loader));
            plugin.getLogger().info("Loaded Javalin plugin: " + p.getClass().getName());
        }
    }

    /**
     * Discover Javalin plugins using {@link ServiceLoader} first, then the
     * manifest attribute {@code SolraTia-WebPlugin: fully.qualified.Class}.
     */
    @SuppressWarnings("unchecked")
    private List<Plugin<?>> discover(URLClassLoader loader, URL jarUrl) throws Exception {
        List<Plugin<?>> result = new ArrayList<>();

        // ServiceLoader: a JAR with META-INF/services/io.javalin.plugin.Plugin
        for (Plugin<?> p : ServiceLoader.load(Plugin.class, loader)) {
            result.add(p);
        }
        // When ServiceLoader finds any plugin, the manifest is never read.
        if (!result.isEmpty()) return result;

        // Manifest fallback
        try (JarFile jarFile = new JarFile(new File(jarUrl.toURI()))) {
            Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                String className = manifest.getMainAttributes().getValue(MANIFEST_ATTR);
                if (className != null && !className.isBlank()) {
                    // Passing true runs the class's static initializers on load.
                    Class<?> clazz = Class.forName(className.trim(), true, loader);
                    // A named class that is not a Plugin is skipped without error, which ends in
                    // the "No Javalin plugin found" warning.
                    if (Plugin.class.isAssignableFrom(clazz)) {
                        // Needs a no-argument constructor accessible from here. Otherwise
                        // reflection throws and the JAR is logged as failed.
                        result.add((Plugin<?>) clazz.getDeclaredConstructor().newInstance());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Register Javalin plugins that were loaded via {@link #preload}.
     * Must be called from inside the {@code Javalin.create} config callback.
     */
    public void registerJavalinPlugins(JavalinConfig config, Bundle bundle) {
        for (Plugin<?> p : bundle.javalin) {
            config.registerPlugin(p);
        }
    }

    /**
     * Close all child classloaders so the JAR file handles are released.
     */
    public void unloadAll() {
        // URLClassLoader.close has no effect on an already closed loader, so a loader shared by
        // several entries may be closed repeatedly. Close failures are ignored so every loader
        // gets its turn.
        for (LoadedPlugin lp : loaded) {
            try {
                lp.loader.close();
            } catch (IOException ignored) { }
        }
        // After this, getLoadedNames returns an empty list. Instances already placed in a Bundle
        // are untouched.
        loaded.clear();
    }

    public List<String> getLoadedNames() {
        List<String> names = new ArrayList<>();
        for (LoadedPlugin lp : loaded) {
            // These are simple names only, so classes from different packages can appear under the
            // same name.
            names.add(lp.instance.getClass().getSimpleName());
        }
        return names;
    }

    private static class LoadedPlugin {
        final Plugin<?> instance;
        final URLClassLoader loader;

        LoadedPlugin(Plugin<?> instance, URLClassLoader loader) {
            this.instance = instance;
            this.loader = loader;
        }
    }
}

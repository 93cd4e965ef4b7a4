// Stand-in for Forge's mod loading (FML): finds the @Mod class and the @Mod.EventBusSubscriber
// classes by scanning the compiled classes of a package, constructs the mod with its mod bus,
// registers each subscriber on the bus its annotation names (for both dists: the example is
// client and server at once), then posts the registry, key-mapping and client-setup events.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

public class ModLoader {
    private final IEventBus modBus = new IEventBus();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private Object mod;

    /** Loads the one mod whose classes are in the package, e.g. "com.melrorel". */
    public static ModLoader load(String rootPackage) throws Exception {
        ModLoader loader = new ModLoader();
        List<Class<?>> classes = scan(rootPackage);
        Class<?> modClass = null;
        // With several @Mod classes the last one scanned is used; FML loads each as its own mod.
        for (Class<?> c : classes) if (c.isAnnotationPresent(Mod.class)) modClass = c;
        if (modClass == null) throw new IllegalStateException("No @Mod class in " + rootPackage);

        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(loader.modBus));
        loader.mod = modClass.getConstructor().newInstance();
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? loader.modBus : MinecraftForge.EVENT_BUS).register(c);
        }

        // Posted once here; Forge posts one RegisterEvent for each registry.
        loader.modBus.post(new RegisterEvent());
        loader.modBus.post(new RegisterKeyMappingsEvent(loader.keyMappings));
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        loader.modBus.post(setup);
        setup.runEnqueuedWork();
        return loader;
    }

    public Object getMod() { return mod; }

    public List<KeyMapping> getKeyMappings() { return keyMappings; }

    private static List<Class<?>> scan(String rootPackage) throws IOException, URISyntaxException, ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        String path = rootPackage.replace('.', '/');
        List<String> names = new ArrayList<>();
        for (Enumeration<URL> urls = cl.getResources(path); urls.hasMoreElements(); ) {
            URL url = urls.nextElement();
            if (url.getProtocol().equals("jar")) {
                JarURLConnection conn = (JarURLConnection) url.openConnection();
                for (Enumeration<JarEntry> e = conn.getJarFile().entries(); e.hasMoreElements(); ) {
                    String n = e.nextElement().getName();
                    if (n.startsWith(path + "/") && n.endsWith(".class")) names.add(n);
                }
            } else {
                Path dir = new File(url.toURI()).toPath();
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                         .forEach(p -> names.add(path + "/" + dir.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) classes.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, cl));
        return classes;
    }
}

// Stand-in for FML's mod loading: finds the mod's entry and subscriber classes, builds the buses and fires the start-up events.
package net.neoforged.fml;

import com.lowdragmc.photon.Photon;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** The registries' firing order: blocks and entity types before items, everything before the tabs. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.SOUND_EVENT, Registries.BLOCK, Registries.FLUID, Registries.PARTICLE_TYPE,
            Registries.ENTITY_TYPE, Registries.DATA_COMPONENT_TYPE, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE,
            Registries.CREATIVE_MODE_TAB);
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    private static IEventBus modBus;
    private static String modId;

    private ModLoader() {
    }

    /** Loads the mod once per process; later calls return at once. */
    public static synchronized void load() {
        if (modBus != null) {
            return;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ModLoader.class.getClassLoader();
        }
        List<ModRoot> roots = findModRoots(loader);
        if (roots.isEmpty()) {
            throw new IllegalStateException("No " + MODS_TOML + " on the classpath");
        }
        // The game bus first: initialising it sets up the bus's logging.
        IEventBus game = NeoForge.EVENT_BUS;
        // One mod bus serves every mod found, whereas FML gives each mod container a bus of its
        // own.
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        // Photon is a mod of its own in the game; here its payload registration joins the same mod bus.
        bus.addListener(RegisterPayloadHandlersEvent.class, Photon::registerPayloads);
        for (ModRoot root : roots) {
            List<Class<?>> classes = loadClasses(root, loader);
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(root.modId())) {
                    construct(type, bus, new ModContainer(root.modId()));
                }
            }
            for (Class<?> type : classes) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(root.modId()))
                        && Arrays.asList(subscriber.value()).contains(FMLEnvironment.getDist())) {
                    attach(type, bus, game);
                }
            }
        }
        modId = roots.getFirst().modId();
        modBus = bus;
        fireStartup(bus);
    }

    public static IEventBus getModBus() {
        return modBus;
    }

    public static String getModId() {
        return modId;
    }

    private static void fireStartup(IEventBus bus) {
        BuiltInRegistries.bootstrap();
        // Only these nine registries get a RegisterEvent, whereas NeoForge posts one for every
        // registry.
        for (ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER) {
            Registry<?> registry = BuiltInRegistries.byKey(key);
            if (registry != null) {
                int before = registry.size();
                bus.post(new RegisterEvent(key, registry));
                if (registry.size() > before) {
                    System.out.println("[loader] registered " + (registry.size() - before) + " into " + key.identifier());
                }
            }
        }
        bus.post(new EntityAttributeCreationEvent());
        bus.post(new RegisterSpawnPlacementsEvent());
        bus.post(new RegisterPayloadHandlersEvent());
        // Client setup and renderer registration are posted whatever FMLEnvironment.getDist()
        // says, and no FMLCommonSetupEvent is posted at all, whereas FML fires common setup on
        // both sides and these two only on the physical client.
        bus.post(new FMLClientSetupEvent());
        bus.post(new EntityRenderersEvent.RegisterRenderers());
    }

    private static void construct(Class<?> type, IEventBus bus, ModContainer container) {
        try {
            // Only this exact public constructor is accepted; FML also matches constructors that
            // take fewer of these parameters or a Dist.
            type.getConstructor(IEventBus.class, ModContainer.class).newInstance(bus, container);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod class " + type.getName() + " has no public (IEventBus, ModContainer) constructor", e);
        }
        System.out.println("[loader] constructed " + type.getName());
    }

    /** Registers the class's static @SubscribeEvent methods: mod-bus events on the mod bus, the rest on the game bus. */
    private static void attach(Class<?> type, IEventBus bus, IEventBus game) {
        List<Method> mod = new ArrayList<>();
        List<Method> other = new ArrayList<>();
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                (IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]) ? mod : other).add(method);
            }
        }
        if (mod.isEmpty() && other.isEmpty()) {
            return;
        }
        if (other.isEmpty()) {
            bus.register(type);
        } else if (mod.isEmpty()) {
            game.register(type);
        } else {
            mod.forEach(method -> addListener(bus, method));
            other.forEach(method -> addListener(game, method));
        }
        System.out.println("[loader] attached " + type.getName() + " -> "
                + (other.isEmpty() ? "mod bus" : mod.isEmpty() ? "game bus" : "mod and game bus"));
    }

    @SuppressWarnings("unchecked")
    private static <E extends Event> void addListener(IEventBus bus, Method method) {
        SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
        Class<E> eventType = (Class<E>) method.getParameterTypes()[0];
        bus.addListener(annotation.priority(), annotation.receiveCanceled(), eventType, event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException runtime ? runtime : new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private record ModRoot(String modId, Path directory, Path jar) {
    }

    private static List<ModRoot> findModRoots(ClassLoader loader) {
        List<ModRoot> roots = new ArrayList<>();
        try {
            Enumeration<URL> found = loader.getResources(MODS_TOML);
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                String id;
                try (InputStream in = url.openStream()) {
                    id = readModId(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                if ("file".equals(url.getProtocol())) {
                    Path toml = Path.of(url.toURI());
                    roots.add(new ModRoot(id, toml.getParent().getParent(), null));
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    roots.add(new ModRoot(id, null, Path.of(connection.getJarFileURL().toURI())));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the mods on the classpath", e);
        }
        return roots;
    }

    /** The first modId of the [[mods]] tables (dependency tables name other mods). */
    private static String readModId(String toml) {
        // A file that lists several mods yields only its first here, while FML loads every
        // [[mods]] entry.
        boolean inMods = false;
        for (String line : toml.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) {
                inMods = trimmed.equals("[[mods]]");
            } else if (inMods) {
                Matcher matcher = MOD_ID.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        throw new IllegalStateException(MODS_TOML + " names no modId");
    }

    /** Loads (without initialising) every class under com/ in the mod's own classpath entry, in name order. */
    private static List<Class<?>> loadClasses(ModRoot root, ClassLoader loader) {
        // Classes outside com are never found, while FML scans every class of the mod file for
        // annotations without loading them.
        List<String> names = new ArrayList<>();
        try {
            if (root.directory() != null) {
                Path base = root.directory();
                try (Stream<Path> files = Files.walk(base.resolve("com"))) {
                    files.filter(file -> file.toString().endsWith(".class"))
                            .forEach(file -> names.add(base.relativize(file).toString().replace('\\', '/')));
                }
            } else {
                try (JarFile jar = new JarFile(root.jar().toFile())) {
                    jar.stream().map(entry -> entry.getName())
                            .filter(name -> name.startsWith("com/") && name.endsWith(".class"))
                            .forEach(names::add);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the classes of mod " + root.modId(), e);
        }
        names.sort(null);
        List<Class<?>> classes = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String name : names) {
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            if (seen.add(className)) {
                try {
                    classes.add(Class.forName(className, false, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    System.out.println("[loader] skipped " + className + ": " + e);
                }
            }
        }
        return classes;
    }
}

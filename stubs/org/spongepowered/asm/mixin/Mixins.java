// Stand-in for Mixin's runtime (org.spongepowered.asm.mixin.Mixins and the transformer behind
// it): it applies the mixins a configuration lists, its "mixins" always and its "client" ones when
// Fabric's loader answers CLIENT. The stand-in target methods hand their bodies to run(), which
// calls the handlers at the points their @Inject names; an accessor mixin marks its target, whose
// stand-in then makes the instances that answer it.
package org.spongepowered.asm.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {

    /** A woven handler: static, taking the target, the method's arguments and a CallbackInfo. */
    private record Handler(Method method, boolean cancellable) {}

    /** The handlers by target method and point, in the order they were applied. */
    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();
    /** The mixin classes applied so far; each applies once. */
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();
    /** The targets of the accessor mixins applied so far. */
    private static final Set<Class<?>> ACCESSED = ConcurrentHashMap.newKeySet();

    /** Applies the mixins that the configuration (a resource) lists for this side. */
    public static void addConfiguration(String config) throws IOException, ReflectiveOperationException {
        String json;
        try (InputStream in = Mixins.class.getResourceAsStream("/" + config)) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher pkg = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        if (!pkg.find()) throw new IllegalStateException(config + " names no package");
        List<String> names = new ArrayList<>(strings(json, "mixins"));
        // A "server" array is never read, unlike Mixin, which applies it on a dedicated server.
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) names.addAll(strings(json, "client"));
        for (String name : names) {
            String mixin = pkg.group(1) + "." + name;
            if (APPLIED.add(mixin)) apply(Class.forName(mixin, false, Mixins.class.getClassLoader()));
        }
    }

    /** True once an accessor mixin that targets the class applies. */
    public static boolean accessed(Class<?> target) {
        return ACCESSED.contains(target);
    }

    /**
     * A target method's body with its injections: the HEAD handlers, then the body unless one of
     * them cancelled, then the TAIL handlers.
     */
    public static void run(Class<?> owner, String method, Object self, Runnable body, Object... args) {
        if (inject(key(owner, method, "HEAD"), self, args)) return;
        body.run();
        inject(key(owner, method, "TAIL"), self, args);
    }

    private static void apply(Class<?> mixin) throws IOException {
        // Only the first target is used, unlike Mixin, which applies to every listed class.
        Class<?> target = mixin.getAnnotation(Mixin.class).value()[0];
        if (mixin.isInterface()) {
            ACCESSED.add(target);
            return;
        }
        Map<String, Inject> injects = new HashMap<>();
        for (Method m : mixin.getDeclaredMethods()) {
            Inject inject = m.getAnnotation(Inject.class);
            if (inject != null) injects.put(m.getName(), inject);
        }
        for (Method m : Woven.load(mixin, target, injects.keySet()).getDeclaredMethods()) {
            Inject inject = injects.get(m.getName());
            if (inject == null) continue;
            m.setAccessible(true);
            for (String method : inject.method()) {
                for (At at : inject.at()) {
                    HANDLERS.computeIfAbsent(key(target, method, at.value()), k -> new CopyOnWriteArrayList<>())
                            .add(new Handler(m, inject.cancellable()));
                }
            }
        }
    }

    /** Calls the handlers at one point, each with a fresh CallbackInfo; true when a cancellable one cancelled. */
    private static boolean inject(String point, Object self, Object[] args) {
        for (Handler h : HANDLERS.getOrDefault(point, List.of())) {
            Object[] call = new Object[args.length + 2];
            call[0] = self;
            System.arraycopy(args, 0, call, 1, args.length);
            CallbackInfo ci = new CallbackInfo();
            call[call.length - 1] = ci;
            try {
                h.method().invoke(null, call);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (h.cancellable() && ci.isCancelled()) return true;
        }
        return false;
    }

    private static String key(Class<?> owner, String method, String at) {
        return owner.getName() + "." + method + "@" + at;
    }

    /** The strings of the array at the key. */
    private static List<String> strings(String json, String key) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (m.find()) {
            for (Matcher s = Pattern.compile("\"([^\"]+)\"").matcher(m.group(1)); s.find(); ) out.add(s.group(1));
        }
        return out;
    }

    private Mixins() {}
}

/* Stand-in for the monitoring agent (the host): the transformer that weaves classes as they load. */
package com.blueware.monitor.agent;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Finds the weave classes that match a loading class (by name, or by supertype for BaseClass and
 * Interface, reading class files through the loader without loading classes) and the @Trace marks
 * in it, and hands the class to the ClassWeaver.
 */
final class WeavingTransformer implements ClassFileTransformer
{
    private static final byte[] TRACE = ClassWeaver.TRACE.getBytes();
    private static final Object BOOT = new Object();

    /** What the weaver needs to know of a class without loading it. */
    static final class ClassInfo
    {
        final String superName;
        final String[] interfaces;
        final boolean isInterface;

        ClassInfo(String superName, String[] interfaces, int access)
        {
            this.superName = superName;
            this.interfaces = interfaces;
            this.isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
        }

        ClassInfo(ClassReader reader)
        {
            this(reader.getSuperName(), reader.getInterfaces(), reader.getAccess());
        }
    }

    private final List<Part> parts;
    private final Instrumentation inst;
    private final Map<Object, Map<String, ClassInfo>> infos = Collections.synchronizedMap(new WeakHashMap<Object, Map<String, ClassInfo>>());
    private final Set<Module> opened = Collections.newSetFromMap(new ConcurrentHashMap<Module, Boolean>());
    private final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();

    WeavingTransformer(List<Part> parts, Instrumentation inst)
    {
        this.parts = parts;
        this.inst = inst;
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes)
    {
        if (className == null || className.startsWith("com/blueware/") || busy.get() != null) {
            return null;
        }
        busy.set(Boolean.TRUE);
        try {
            List<Part.WeaveClass> matched = new ArrayList<Part.WeaveClass>();
            Set<String> supers = null;
            for (Part part : parts) {
                if (skipped(part, loader)) {
                    continue;
                }
                for (Part.WeaveClass weave : part.weaves) {
                    if (weave.name.equals(className)) {
                        matched.add(weave);
                    } else if (!"ExactClass".equals(weave.matchType)) {
                        if (supers == null) {
                            supers = supertypes(loader, className, new ClassInfo(new ClassReader(bytes)));
                        }
                        if (supers.contains(weave.name)) {
                            matched.add(weave);
                        }
                    }
                }
            }
            if (matched.isEmpty() && !contains(bytes, TRACE)) {
                return null;
            }
            byte[] woven = new ClassWeaver(this, loader, bytes).weave(matched);
            if (woven != null && module != null && module.isNamed()) {
                open(module);
            }
            return woven;
        } catch (Throwable t) {
            System.err.println("[agent] could not weave " + className + ": " + t);
            t.printStackTrace();
            return null;
        } finally {
            busy.remove();
        }
    }

    /** A part is not applied where one of its @SkipIfPresent classes exists. */
    private static boolean skipped(Part part, ClassLoader loader)
    {
        for (String name : part.skipIfPresent) {
            if ((loader != null ? loader.getResource(name + ".class") : ClassLoader.getSystemResource(name + ".class")) != null) {
                return true;
            }
        }
        return false;
    }

    /** The class itself, its superclasses and every interface they implement. */
    Set<String> supertypes(ClassLoader loader, String name, ClassInfo own)
    {
        Set<String> result = new LinkedHashSet<String>();
        List<String> todo = new ArrayList<String>();
        result.add(name);
        if (own.superName != null) {
            todo.add(own.superName);
        }
        Collections.addAll(todo, own.interfaces);
        while (!todo.isEmpty()) {
            String next = todo.remove(todo.size() - 1);
            if (result.add(next)) {
                ClassInfo info = info(loader, next);
                if (info != null) {
                    if (info.superName != null) {
                        todo.add(info.superName);
                    }
                    Collections.addAll(todo, info.interfaces);
                }
            }
        }
        return result;
    }

    ClassInfo info(ClassLoader loader, String name)
    {
        Map<String, ClassInfo> cache;
        synchronized (infos) {
            cache = infos.computeIfAbsent(loader == null ? BOOT : loader, k -> new ConcurrentHashMap<String, ClassInfo>());
        }
        ClassInfo info = cache.get(name);
        if (info == null) {
            try (InputStream in = loader != null ? loader.getResourceAsStream(name + ".class")
                    : ClassLoader.getSystemResourceAsStream(name + ".class")) {
                if (in == null) {
                    return null;
                }
                info = new ClassInfo(new ClassReader(Part.readAll(in)));
            } catch (Exception e) {
                return null;
            }
            cache.put(name, info);
        }
        return info;
    }

    /** Lets a woven class of a named module (a JDK class) reach the bridge and the helpers. */
    private void open(Module module)
    {
        if (opened.add(module)) {
            Set<Module> unnamed = new HashSet<Module>();
            unnamed.add(AgentMain.class.getModule());
            unnamed.add(ClassLoader.getSystemClassLoader().getUnnamedModule());
            Map<String, Set<Module>> exports = new HashMap<String, Set<Module>>();
            for (String p : module.getPackages()) {
                exports.put(p, unnamed);
            }
            Set<Module> reads = new HashSet<Module>(unnamed);
            // woven code logs with java.util.logging.Level
            ModuleLayer.boot().findModule("java.logging").ifPresent(reads::add);
            inst.redefineModule(module, reads, exports, exports, Collections.<Class<?>>emptySet(),
                    Collections.<Class<?>, List<Class<?>>>emptyMap());
        }
    }

    private static boolean contains(byte[] bytes, byte[] part)
    {
        outer:
        for (int i = 0; i <= bytes.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}

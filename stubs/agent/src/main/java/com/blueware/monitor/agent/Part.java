/* Stand-in for the monitoring agent (the host): one instrumentation part as the weaver sees it. */
package com.blueware.monitor.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * The classes of a part: its weave classes (marked @Weave), the classes whose presence skips it
 * (@SkipIfPresent) and its helpers (every other class). A helper nested in a weave class whose name
 * the library already uses is renamed.
 */
final class Part
{
    static final String WEAVE = "Lcom/blueware/api/agent/weaver/Weave;";
    static final String SKIP_IF_PRESENT = "Lcom/blueware/api/agent/weaver/SkipIfPresent;";

    /** A weave class: the name it matches, how it matches, and its class file. */
    static final class WeaveClass
    {
        final String name;
        final String matchType;
        final byte[] bytes;

        WeaveClass(String name, String matchType, byte[] bytes)
        {
            this.name = name;
            this.matchType = matchType;
            this.bytes = bytes;
        }
    }

    final String path;
    final List<WeaveClass> weaves = new ArrayList<WeaveClass>();
    final List<String> skipIfPresent = new ArrayList<String>();
    final Map<String, byte[]> helpers = new LinkedHashMap<String, byte[]>();

    private Part(String path)
    {
        this.path = path;
    }

    static Part read(File file) throws IOException
    {
        Map<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
        if (file.isDirectory()) {
            readFolder(file, "", classes);
        } else {
            try (JarFile jar = new JarFile(file)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    JarEntry entry = e.nextElement();
                    if (entry.getName().endsWith(".class") && !entry.getName().contains("-info") && !entry.getName().startsWith("META-INF")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            classes.put(entry.getName().replace(".class", ""), readAll(in));
                        }
                    }
                }
            }
        }
        Part part = new Part(file.getPath());
        Map<String, String> matchTypes = new HashMap<String, String>();
        for (Map.Entry<String, byte[]> c : classes.entrySet()) {
            ClassNode node = new ClassNode();
            new ClassReader(c.getValue()).accept(node, ClassReader.SKIP_CODE);
            AnnotationNode weave = annotation(node, WEAVE);
            if (weave != null) {
                String type = "ExactClass";
                for (int i = 0; weave.values != null && i < weave.values.size(); i += 2) {
                    if ("type".equals(weave.values.get(i))) {
                        type = ((String[]) weave.values.get(i + 1))[1];
                    }
                }
                matchTypes.put(node.name, type);
            } else if (annotation(node, SKIP_IF_PRESENT) != null) {
                part.skipIfPresent.add(node.name);
            }
        }
        Map<String, String> renames = new HashMap<String, String>();
        for (String name : classes.keySet()) {
            int nested = name.indexOf('$');
            if (!matchTypes.containsKey(name) && nested > 0 && matchTypes.containsKey(name.substring(0, nested))
                    && ClassLoader.getSystemResource(name + ".class") != null) {
                renames.put(name, name + "$agent");
            }
        }
        for (Map.Entry<String, byte[]> c : classes.entrySet()) {
            String name = c.getKey();
            byte[] bytes = c.getValue();
            if (!renames.isEmpty()) {
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(bytes).accept(new ClassRemapper(writer, new SimpleRemapper(renames)), 0);
                bytes = writer.toByteArray();
            }
            if (matchTypes.containsKey(name)) {
                part.weaves.add(new WeaveClass(name, matchTypes.get(name), bytes));
            } else if (!part.skipIfPresent.contains(name)) {
                part.helpers.put(renames.containsKey(name) ? renames.get(name) : name, bytes);
            }
        }
        return part;
    }

    /** True when one of the part's weave classes names a class of the JDK. */
    boolean weavesJdk()
    {
        for (WeaveClass weave : weaves) {
            if (ClassLoader.getPlatformClassLoader().getResource(weave.name + ".class") != null) {
                return true;
            }
        }
        return false;
    }

    static AnnotationNode annotation(ClassNode node, String desc)
    {
        for (List<AnnotationNode> list : java.util.Arrays.asList(node.visibleAnnotations, node.invisibleAnnotations)) {
            for (int i = 0; list != null && i < list.size(); i++) {
                if (desc.equals(list.get(i).desc)) {
                    return list.get(i);
                }
            }
        }
        return null;
    }

    private static void readFolder(File folder, String prefix, Map<String, byte[]> classes) throws IOException
    {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                readFolder(f, prefix + f.getName() + "/", classes);
            } else if (f.getName().endsWith(".class") && !f.getName().contains("-info")) {
                classes.put(prefix + f.getName().substring(0, f.getName().length() - 6), Files.readAllBytes(f.toPath()));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

/* Stand-in for the monitoring agent (the host): its entry point, started with -javaagent; reads the parts it is given and installs the weaver. */
package com.blueware.monitor.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Loaded from the bootstrap class path (the jar's Boot-Class-Path), so the API, the bridge and the
 * core are one copy that every class sees. The agent's argument lists part jars or class folders,
 * separated by commas. Each part's helper classes go into a jar of their own on the system class
 * path, or on the bootstrap class path when the part weaves JDK classes.
 */
public final class AgentMain
{
    private AgentMain()
    {
    }

    public static void premain(String args, Instrumentation inst) throws Exception
    {
        List<Part> parts = new ArrayList<Part>();
        if (args != null) {
            for (String path : args.split(",")) {
                if (!path.trim().isEmpty()) {
                    parts.add(Part.read(new File(path.trim())));
                }
            }
        }
        for (Part part : parts) {
            if (part.helpers.isEmpty()) {
                continue;
            }
            File jar = File.createTempFile("agent-part", ".jar");
            jar.deleteOnExit();
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
                for (Map.Entry<String, byte[]> helper : part.helpers.entrySet()) {
                    out.putNextEntry(new JarEntry(helper.getKey() + ".class"));
                    out.write(helper.getValue());
                    out.closeEntry();
                }
            }
            if (part.weavesJdk()) {
                inst.appendToBootstrapClassLoaderSearch(new JarFile(jar));
            } else {
                inst.appendToSystemClassLoaderSearch(new JarFile(jar));
            }
        }
        inst.addTransformer(new WeavingTransformer(parts, inst), false);
    }
}

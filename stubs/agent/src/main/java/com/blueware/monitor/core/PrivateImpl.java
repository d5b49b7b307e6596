/* Stand-in for the agent's core: the private API's keyed stores and library lookups. */
package com.blueware.monitor.core;

import com.blueware.api.agent.InboundHeaders;
import com.blueware.monitor.bridge.PrivateApi;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Stores keyed by object identity, and reflective reads of library objects the bridge cannot see:
 * {@code getContexts()} or field {@code contexts} of the stream; {@code getContext(int)} of the
 * inbound request, slots 29 to 31, holding {@code "####"+metadata}; {@code getClassName()}, else
 * {@code getMethod()}'s declaring class, of the method descriptor; {@code getHomeName()} of the EJB
 * home; {@code getRequestMetadata()}/{@code setRequestMetadata(String)} of marshalled objects.
 */
final class PrivateImpl implements PrivateApi
{
    private final WeakIdentityMap<String> headerValues = new WeakIdentityMap<String>();
    private final WeakIdentityMap<String> methodNames = new WeakIdentityMap<String>();
    private final Map<Integer, String> redisDbs = new ConcurrentHashMap<Integer, String>();
    private final ThreadLocal<String> besMetadata = new ThreadLocal<String>();
    volatile int appServerPort;
    volatile String serverInfo;
    volatile String instanceName;

    /**
     * @return true when the comma list in system property {@code blueware.ignore_ejb} names
     *         {@code className/methodName}, {@code methodName} or {@code className}.
     */
    @Override
    public boolean ignoreEjb(String className, String methodName)
    {
        String list = System.getProperty("blueware.ignore_ejb", "");
        for (String entry : list.split(","))
        {
            entry = entry.trim();
            if (!entry.isEmpty() && (entry.equals(methodName) || entry.equals(className)
                    || entry.equals(className + "/" + methodName)))
                return true;
        }
        return false;
    }

    /** Hands the value out once. */
    @Override
    public String getHeaderValue(Object key)
    {
        return headerValues.remove(key);
    }

    @Override
    public void setHeaderValue(Object key, String value)
    {
        headerValues.put(key, value);
    }

    @Override
    public void setAppServerPort(int port)
    {
        appServerPort = port;
        Core.LOG.log(Level.FINE, "app server port " + port);
    }

    @Override
    public void setServerInfo(String name, String version)
    {
        serverInfo = name + "/" + version;
        Core.LOG.log(Level.FINE, "server info " + serverInfo);
    }

    @Override
    public void setInstanceName(String name)
    {
        instanceName = name;
        Core.LOG.log(Level.FINE, "instance name " + name);
    }

    /** Keeps the decoded object's metadata for this thread's next getBesTcpRequestMetadata. */
    @Override
    public void cacheBesRequestMetadata(Object decoded)
    {
        besMetadata.set(string(call(decoded, "getRequestMetadata")));
    }

    /** @return the metadata cached on this thread (handed out once), else one an argument carries. */
    @Override
    public String getBesTcpRequestMetadata(Object[] args)
    {
        String metadata = besMetadata.get();
        besMetadata.remove();
        for (int i = 0; metadata == null && args != null && i < args.length; i++)
            metadata = string(call(args[i], "getRequestMetadata"));
        return metadata;
    }

    @Override
    public void setBesHttpMethodName(Object skeleton, String methodName)
    {
        methodNames.put(skeleton, methodName);
    }

    @Override
    public String getBesHttpMethodName(Object skeleton)
    {
        return methodNames.get(skeleton);
    }

    /** The caller's stream has been read already, so there are no headers to find: null. */
    @Override
    public InboundHeaders getBesHttpInboundHeaders(InputStream in)
    {
        return null;
    }

    @Override
    public String getBesEjbHomeName(Object home)
    {
        return string(call(home, "getHomeName"));
    }

    /** Gives the outgoing object this transaction's metadata when it has setRequestMetadata(String). */
    @Override
    public void setBesRequestMetadata(Object outgoing)
    {
        String metadata = find(outgoing, "setRequestMetadata", 1) == null ? null : Core.current().getRequestMetadata();
        if (metadata != null)
            call(outgoing, "setRequestMetadata", metadata);
    }

    @Override
    public void removeRedisDB(int client)
    {
        redisDbs.remove(client);
    }

    @Override
    public void setRedisDB(int client, String db)
    {
        if (db != null)
            redisDbs.put(client, db);
    }

    @Override
    public Object getContexts(Object stream)
    {
        Object contexts = call(stream, "getContexts");
        return contexts != null ? contexts : field(stream, "contexts");
    }

    @Override
    public String getEjbClassName(Object methodDescriptor)
    {
        String name = string(call(methodDescriptor, "getClassName"));
        Object method = name == null ? call(methodDescriptor, "getMethod") : null;
        return method instanceof Method ? ((Method) method).getDeclaringClass().getName() : name;
    }

    @Override
    public String getRequestMetadata(Object inboundRequest)
    {
        for (int slot = 29; slot <= 31; slot++)
        {
            String value = string(call(inboundRequest, "getContext", slot));
            if (value != null && value.startsWith("####"))
                return value.substring(4);
        }
        return null;
    }

    private static String string(Object value)
    {
        return value instanceof String ? (String) value : null;
    }

    private static Method find(Object target, String name, int arity)
    {
        try
        {
            for (Class<?> c = target == null ? null : target.getClass(); c != null; c = c.getSuperclass())
                for (Method m : c.getDeclaredMethods())
                    if (m.getName().equals(name) && m.getParameterCount() == arity)
                    {
                        m.setAccessible(true);
                        return m;
                    }
        }
        catch (Throwable e)
        {
            // not reachable: treated as absent
        }
        return null;
    }

    private static Object call(Object target, String name, Object... args)
    {
        try
        {
            Method m = find(target, name, args.length);
            return m == null ? null : m.invoke(target, args);
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    private static Object field(Object target, String name)
    {
        for (Class<?> c = target == null ? null : target.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
            catch (Throwable e)
            {
                return null;
            }
        }
        return null;
    }
}

/* Stand-in for talvazo spark's EjbLocator: a looked-up EJB home on a connection; its proxies call the
   EJB's methods through the connection. */
package com.talvazo.ejb.spark;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class EjbLocator {
    private final SparkConnection connection;
    private final String homeName;

    EjbLocator(SparkConnection connection, String homeName) {
        this.connection = connection;
        this.homeName = homeName;
    }

    public String getHomeName() {
        return homeName;
    }

    /** @return a proxy whose calls are remote calls, each named "<name>_<T1>_<T2>...". */
    public <T> T narrow(Class<T> api) {
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                StringBuilder name = new StringBuilder(method.getName());
                for (Class<?> type : method.getParameterTypes()) {
                    name.append('_').append(type.getSimpleName());
                }
                return connection.invoke(EjbLocator.this, name.toString(), args);
            }
        }));
    }
}

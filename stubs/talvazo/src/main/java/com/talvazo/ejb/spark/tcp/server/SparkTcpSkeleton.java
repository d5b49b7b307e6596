/* Stand-in for talvazo spark's SparkTcpSkeleton: calls an EJB's method named by its mangled name. */
package com.talvazo.ejb.spark.tcp.server;

import com.talvazo.services.server.AbstractSkeleton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SparkTcpSkeleton extends AbstractSkeleton {
    public SparkTcpSkeleton(Class<?> apiClass) {
        super(apiClass);
    }

    public Object invoke(Object target, String methodName, Object[] args) throws Throwable {
        Method method = getMethod(methodName);
        if (method == null) {
            throw new NoSuchMethodException(methodName);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}

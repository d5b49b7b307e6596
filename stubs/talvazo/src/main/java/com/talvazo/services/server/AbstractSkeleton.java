/* Stand-in for talvazo's AbstractSkeleton: the methods of a service's API class by mangled name,
   "<name>_<T1>_<T2>..." with the simple name of each parameter type. */
package com.talvazo.services.server;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSkeleton {
    private final Class<?> apiClass;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    protected AbstractSkeleton(Class<?> apiClass) {
        this.apiClass = apiClass;
        for (Method method : apiClass.getMethods()) {
            StringBuilder name = new StringBuilder(method.getName());
            for (Class<?> type : method.getParameterTypes()) {
                name.append('_').append(type.getSimpleName());
            }
            methods.put(name.toString(), method);
        }
    }

    public String getObjectClassName() {
        return apiClass.getName();
    }

    /** @return the method, or null when the API class has none of that name. */
    protected Method getMethod(String mangledName) {
        return methods.get(mangledName);
    }
}

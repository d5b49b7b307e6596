/* Stand-in for talvazo spark's SparkSkeleton: reads a call (mangled method name, then the arguments)
   from an HTTP request's body, calls the service and writes {result, thrown} to the response's body. */
package com.talvazo.spark.server;

import com.talvazo.services.server.AbstractSkeleton;
import com.talvazo.spark.io.SerializerFactory;

import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SparkSkeleton extends AbstractSkeleton {
    public SparkSkeleton(Class<?> apiClass) {
        super(apiClass);
    }

    public void invoke(Object service, InputStream is, OutputStream os, SerializerFactory serializerFactory)
            throws Exception {
        ObjectInput in = serializerFactory.createInput(is);
        String mangledName = in.readUTF();
        Object[] args = (Object[]) in.readObject();
        Method method = getMethod(mangledName);
        if (method == null) {
            throw new NoSuchMethodException(mangledName);
        }
        Object[] answer;
        try {
            answer = new Object[] { method.invoke(service, args), null };
        } catch (InvocationTargetException e) {
            answer = new Object[] { null, e.getCause() };
        }
        ObjectOutput out = serializerFactory.createOutput(os);
        out.writeObject(answer);
        out.flush();
    }
}

/* Stand-in for talvazo spark's default marshaller: Java serialization. */
package com.talvazo.ejb.spark.tcp.marshal;

import com.talvazo.ejb.spark.SparkMarshalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerialMarshaller implements Marshaller, UnMarshaller {
    public byte[] marshal(Object object) throws SparkMarshalException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new SparkMarshalException(e.toString());
        }
    }

    public Object unmarshal(byte[] data) throws SparkMarshalException {
        return read(data);
    }

    public Object unmarshal(byte[] data, Class clazz) throws SparkMarshalException {
        Object object = read(data);
        if (!clazz.isInstance(object)) {
            throw new SparkMarshalException("not a " + clazz.getName() + ": " + object);
        }
        return object;
    }

    private static Object read(byte[] data) throws SparkMarshalException {
        try {
            return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (Exception e) {
            throw new SparkMarshalException(e.toString());
        }
    }
}

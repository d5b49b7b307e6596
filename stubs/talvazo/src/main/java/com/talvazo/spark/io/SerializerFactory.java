/* Stand-in for talvazo spark's SerializerFactory: the object streams calls and answers travel in (Java
   serialization). */
package com.talvazo.spark.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializerFactory {
    public ObjectInput createInput(InputStream is) throws IOException {
        return new ObjectInputStream(is);
    }

    public ObjectOutput createOutput(OutputStream os) throws IOException {
        return new ObjectOutputStream(os);
    }
}

/* Stand-in for talvazo spark's UnMarshaller: turns bytes back into an object. */
package com.talvazo.ejb.spark.tcp.marshal;

import com.talvazo.ejb.spark.SparkMarshalException;

public interface UnMarshaller {
    Object unmarshal(byte[] data) throws SparkMarshalException;

    /** @throws SparkMarshalException also when the object is not of the class. */
    Object unmarshal(byte[] data, Class clazz) throws SparkMarshalException;
}

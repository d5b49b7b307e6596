/* Stand-in for talvazo spark's Marshaller: turns an object into bytes. */
package com.talvazo.ejb.spark.tcp.marshal;

import com.talvazo.ejb.spark.SparkMarshalException;

public interface Marshaller {
    byte[] marshal(Object object) throws SparkMarshalException;
}

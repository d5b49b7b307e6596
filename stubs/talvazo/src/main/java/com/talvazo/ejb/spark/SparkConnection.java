/* Stand-in for talvazo spark's SparkConnection: looks up EJB homes and sends their calls, marshalled, to
   the server; a subclass carries the bytes. */
package com.talvazo.ejb.spark;

import com.talvazo.ejb.spark.tcp.marshal.Marshaller;
import com.talvazo.ejb.spark.tcp.marshal.SerialMarshaller;
import com.talvazo.ejb.spark.tcp.marshal.UnMarshaller;

import java.io.IOException;

public abstract class SparkConnection {
    private final Marshaller marshaller = new SerialMarshaller();
    private final UnMarshaller unMarshaller = new SerialMarshaller();

    public Object lookup(String name) throws SendRequestFailException, Throwable {
        return new EjbLocator(this, name);
    }

    /** @return the call's result; throws what the call threw on the server. */
    protected Object invoke(EjbLocator ejbLocator, String method, Object[] args)
            throws SendRequestFailException, Throwable {
        byte[] request = marshaller.marshal(new SparkRequest(ejbLocator.getHomeName(), method, args));
        byte[] reply;
        try {
            reply = send(request);
        } catch (IOException e) {
            throw new SendRequestFailException(e.toString());
        }
        Object[] answer = (Object[]) unMarshaller.unmarshal(reply, Object[].class);
        if (answer[1] != null) {
            throw (Throwable) answer[1];
        }
        return answer[0];
    }

    /** @return the server's answer to the request. */
    protected abstract byte[] send(byte[] request) throws IOException;
}

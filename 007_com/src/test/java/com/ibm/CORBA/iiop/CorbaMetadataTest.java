/*
 * Sends a client ORB request with this class as its interceptor, which keeps the service context
 * the agent attached and stops the request before it leaves. That context is then fed to the
 * server-side delegate in a new request. The test checks that the server's web transaction lists
 * the client's guid as inbound.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import java.net.*;
import java.util.*;
import javax.management.ObjectName;
import org.glassfish.gmbal.*;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.PortableInterceptor.*;

/** A GlassFish client ORB request, whose interceptor keeps what it sends, then IBM's server side. */
public class CorbaMetadataTest extends LocalObject implements ORBInitializer, ClientRequestInterceptor {
    /**
     * Service context id read by the interceptor and put on the server request; both must agree.
     */
    static final int ID = 2147483646;
    /**
     * Static because the ORB creates its own instance of this class from the initializer property,
     * not the test's instance.
     */
    static byte[] sent;

    /** The ORB wants an MBean manager. */
    public static class NoMBeans implements ManagedObjectManagerService {
        public ManagedObjectManager create(String name) {
            return ManagedObjectManagerFactory.createNOOP();
        }

        public ManagedObjectManager create(ObjectName name) {
            return ManagedObjectManagerFactory.createNOOP();
        }
    }

    @Test
    public void callersMetadataTravelsInAServiceContext() throws Exception {
        Properties props = new Properties();
        // Names this class as an initializer; the ORB calls post_init on it, which adds the
        // interceptor.
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + getClass().getName(), "");
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(new String[0], props);
        // A loopback socket that accepts but never answers; the interceptor throws before the
        // request is sent to it.
        try (ServerSocket port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            orb.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port.getLocalPort() + "/Echo")._request("length").invoke();
        } catch (NO_PERMISSION stoppedByTheInterceptor) {
        } finally {
            orb.destroy();
        }
        List<TransactionRecord> ended = Recorder.ended();
        // The client's transaction is taken as the last one ended once the ORB is destroyed.
        TransactionRecord client = ended.get(ended.size() - 1);
        ServerResponse response = new ServerDelegate().dispatch(new ServerRequest("ab", "length", new java.lang.Object[0], new ServiceContext(ID, sent)));
        assertEquals(2, response.getResult());
        TransactionRecord server = ended.get(ended.size() - 1);
        assertEquals(Arrays.asList(client.guid), server.inbound);
        assertTrue(server.web);
    }

    public void send_request(ClientRequestInfo ri) {
        sent = ri.get_request_service_context(ID).context_data;
        // Stops the request here so no reply is awaited; the test catches this NO_PERMISSION.
        throw new NO_PERMISSION();
    }

    public void post_init(ORBInitInfo info) {
        try {
            info.add_client_request_interceptor(this);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public void pre_init(ORBInitInfo info) {}
    public String name() { return "test"; }
    public void destroy() {}
    public void send_poll(ClientRequestInfo ri) {}
    public void receive_reply(ClientRequestInfo ri) {}
    public void receive_exception(ClientRequestInfo ri) {}
    public void receive_other(ClientRequestInfo ri) {}
}

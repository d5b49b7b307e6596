/*
 * Exports a lambda Greeter over the dubbo protocol on a free local port without a registry, refers
 * to it by direct URL and calls it inside a dispatcher transaction. The caller's transaction must
 * then carry an External metric for the call URL. The provider's transaction, named
 * Dubbo/<interface>/<method>, must list the caller's guid as its only inbound link.
 */
package com.alibaba.dubbo.rpc;

import static org.junit.Assert.*;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.*;
import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;

/** A Dubbo provider and consumer in this JVM over dubbo://127.0.0.1, with no registry. */
public class DubboTest {

    public interface Greeter {
        String hello(String name);
    }

    @Test
    public void callIsExternalAndNamesTheLinkedProvider() throws Exception {
        int port;
        // Binding port 0 and releasing the socket yields a free port for the provider.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Dubbo swaps 127.0.0.1 for this host's first address unless that address is loopback
        Field local = NetUtils.class.getDeclaredField("LOCAL_ADDRESS");
        local.setAccessible(true);
        // The static field is set reflectively and stays changed for the rest of the JVM.
        local.set(null, InetAddress.getLoopbackAddress());
        ServiceConfig<Greeter> service = new ServiceConfig<Greeter>();
        service.setApplication(new ApplicationConfig("p026"));
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(Greeter.class);
        service.setRef(name -> "hi " + name);
        service.export();
        ReferenceConfig<Greeter> reference = new ReferenceConfig<Greeter>();
        reference.setApplication(new ApplicationConfig("c026"));
        reference.setInterface(Greeter.class);
        reference.setUrl("dubbo://127.0.0.1:" + port);
        Greeter greeter = reference.get();
        // Clears the records left by export and connection, so await only sees this call's
        // transactions.
        Recorder.ended().clear();
        assertEquals("hi bob", hello(greeter));
        TransactionRecord tx = await("OtherTransaction/Java/" + DubboTest.class.getName() + "/hello");
        assertTrue(tx.toString(), tx.metrics.contains("ExternalDubbo/dubbo://127.0.0.1:" + port + "/" + Greeter.class.getName() + "/hello"));
        TransactionRecord provider = await("Dubbo/" + Greeter.class.getName() + "/hello");
        assertEquals(Collections.singletonList(tx.guid), provider.inbound);
        reference.destroy();
        service.unexport();
    }

    @Trace(dispatcher = true)
    String hello(Greeter greeter) {
        return greeter.hello("bob");
    }

    static TransactionRecord await(String name) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and otherwise fails with the whole
        // ended list so the message shows what was recorded.
        for (int i = 0; i < 500; i++, Thread.sleep(10))
            for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
                if (r.name.equals(name))
                    return r;
        throw new AssertionError(Recorder.ended());
    }
}

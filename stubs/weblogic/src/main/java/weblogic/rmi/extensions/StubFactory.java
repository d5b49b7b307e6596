/* Stand-in for WebLogic's RMI stubs: a proxy of a remote interface whose calls go through a remote reference. */
package weblogic.rmi.extensions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.concurrent.Callable;

import weblogic.rmi.cluster.ClusterableRemoteRef;
import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.internal.BasicRemoteRef;
import weblogic.rmi.internal.BasicServerRef;
import weblogic.rmi.internal.activation.ActivatableServerRef;

public final class StubFactory {
    private StubFactory() {
    }

    /** @return a stub whose calls reach {@code impl}. */
    public static <T> T getStub(Class<T> type, Object impl) {
        return stub(type, new BasicRemoteRef(new BasicServerRef(impl)));
    }

    /** @return a stub of an object clustered over replicas, each created on its first call. */
    public static <T> T getClusterStub(Class<T> type, Callable<?>... activators) {
        BasicRemoteRef[] replicas = new BasicRemoteRef[activators.length];
        for (int i = 0; i < replicas.length; i++) {
            replicas[i] = new BasicRemoteRef(new ActivatableServerRef(activators[i]));
        }
        return stub(type, new ClusterableRemoteRef(replicas));
    }

    private static <T> T stub(Class<T> type, final RemoteReference ref) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader() != null ? type.getClassLoader()
                : StubFactory.class.getClassLoader(), new Class<?>[] {type, Remote.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return ref.invoke((Remote) proxy, new RuntimeMethodDescriptor(method), args, method);
                    }
                }));
    }
}

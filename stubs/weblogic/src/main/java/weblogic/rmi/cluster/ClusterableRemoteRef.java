/* Stand-in for WebLogic's clustered remote reference: hands each call to the next replica in turn. */
package weblogic.rmi.cluster;

import java.lang.reflect.Method;
import java.rmi.Remote;

import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.internal.BasicRemoteRef;

public class ClusterableRemoteRef implements RemoteReference {
    private final BasicRemoteRef[] replicas;
    private int next;

    public ClusterableRemoteRef(BasicRemoteRef... replicas) {
        this.replicas = replicas;
    }

    @Override
    public Object invoke(Remote stub, RuntimeMethodDescriptor md, Object[] args, Method method) throws Throwable {
        BasicRemoteRef replica;
        synchronized (this) {
            replica = replicas[next++ % replicas.length];
        }
        return replica.invoke(stub, md, args, method);
    }
}

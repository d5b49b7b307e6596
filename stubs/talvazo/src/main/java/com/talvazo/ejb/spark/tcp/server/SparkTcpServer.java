/* Stand-in for talvazo spark's TCP server: answers each connection's call, a length and its bytes, with
   {result, thrown} of the deployed EJB's skeleton. */
package com.talvazo.ejb.spark.tcp.server;

import com.talvazo.ejb.spark.SparkRequest;
import com.talvazo.ejb.spark.tcp.marshal.Marshaller;
import com.talvazo.ejb.spark.tcp.marshal.SerialMarshaller;
import com.talvazo.ejb.spark.tcp.marshal.UnMarshaller;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SparkTcpServer implements Runnable, Closeable {
    private final ServerSocket serverSocket = new ServerSocket();
    private final Map<String, Object[]> homes = new ConcurrentHashMap<String, Object[]>();
    private final Marshaller marshaller = new SerialMarshaller();
    private final UnMarshaller unMarshaller = new SerialMarshaller();

    public SparkTcpServer(InetSocketAddress address) throws IOException {
        serverSocket.bind(address);
        Thread thread = new Thread(this, "spark-tcp-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Serves the bean's methods of the API class under the home name. */
    public void deploy(String homeName, Class<?> apiClass, Object bean) {
        homes.put(homeName, new Object[] { new SparkTcpSkeleton(apiClass), bean });
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                try {
                    serve(socket);
                } finally {
                    socket.close();
                }
            } catch (Exception e) {
                // the connection is lost; the server goes on unless closed
            }
        }
    }

    private void serve(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        Object[] answer;
        try {
            SparkRequest request = (SparkRequest) unMarshaller.unmarshal(data, SparkRequest.class);
            Object[] home = homes.get(request.getHomeName());
            if (home == null) {
                throw new IllegalArgumentException("no such home: " + request.getHomeName());
            }
            answer = new Object[] { ((SparkTcpSkeleton) home[0]).invoke(home[1], request.getMethodName(), request.getArgs()), null };
        } catch (Throwable e) {
            answer = new Object[] { null, e };
        }
        byte[] reply = marshaller.marshal(answer);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(reply.length);
        out.write(reply);
        out.flush();
    }

    public void close() throws IOException {
        serverSocket.close();
    }
}

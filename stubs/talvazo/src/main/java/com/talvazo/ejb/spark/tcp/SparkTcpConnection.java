/* Stand-in for talvazo spark's TCP connection: one socket a call, each message a length and its bytes. */
package com.talvazo.ejb.spark.tcp;

import com.talvazo.ejb.spark.SparkConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SparkTcpConnection extends SparkConnection {
    private final String host;
    private final int port;

    public SparkTcpConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    protected byte[] send(byte[] request) throws IOException {
        Socket socket = new Socket(host, port);
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return reply;
        } finally {
            socket.close();
        }
    }
}

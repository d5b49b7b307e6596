/* Stand-in for Microsoft SQL Server: a TDS 7.4 listener on 127.0.0.1 that answers the pre-login without encryption, accepts any login and answers every later request with an empty DONE. */
package com.bw.stubs.sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Listens on a free port of 127.0.0.1 until closed, one thread a connection.
 */
public class TdsServer implements AutoCloseable
{
    private static final int PRELOGIN = 0x12;
    private static final int LOGIN7 = 0x10;
    private static final int REPLY = 0x04;

    /** VERSION 16.0.2000 and ENCRYPTION "not supported" (2), after their option list. */
    private static final byte[] PRELOGIN_REPLY = { 0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF,
            16, 0, 0x07, (byte) 0xD0, 0, 0, 2 };
    /** DONE: final, no count. */
    private static final byte[] DONE = { (byte) 0xFD, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private final ServerSocket server;

    public TdsServer() throws IOException
    {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(this::accept);
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException
    {
        server.close();
    }

    private static void start(Runnable task)
    {
        Thread t = new Thread(task, "tds-server");
        t.setDaemon(true);
        t.start();
    }

    private void accept()
    {
        try
        {
            while (true)
            {
                Socket s = server.accept();
                start(() -> serve(s));
            }
        }
        catch (IOException e)
        {
            // closed
        }
    }

    private static void serve(Socket s)
    {
        try (Socket c = s)
        {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (true)
            {
                int type = readMessage(in);
                // Any LOGIN7 gets a LOGINACK here, while SQL Server checks the credentials first;
                // every other message gets an empty DONE instead of the results SQL Server would
                // run and return.
                reply(out, type == PRELOGIN ? PRELOGIN_REPLY : type == LOGIN7 ? loginReply() : DONE);
            }
        }
        catch (IOException e)
        {
            // the client went away
        }
    }

    /** Reads the packets of one message up to the one marked end of message; returns its type. */
    private static int readMessage(DataInputStream in) throws IOException
    {
        byte[] header = new byte[8];
        do
        {
            in.readFully(header);
            in.readFully(new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8]);
        }
        while ((header[1] & 1) == 0);
        return header[0];
    }

    private static void reply(OutputStream out, byte[] data) throws IOException
    {
        int length = data.length + 8;
        out.write(new byte[] { REPLY, 1, (byte) (length >> 8), (byte) length, 0, 0, 1, 0 });
        out.write(data);
        out.flush();
    }

    /** ENVCHANGE database "master", LOGINACK for TDS 7.4, DONE. */
    private static byte[] loginReply()
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] db = "master".getBytes(StandardCharsets.UTF_16LE);
        token(b, 0xE3, concat(new byte[] { 1, (byte) (db.length / 2) }, db, new byte[] { 0 }));
        byte[] name = "TdsServer".getBytes(StandardCharsets.UTF_16LE);
        token(b, 0xAD, concat(new byte[] { 1, 0x74, 0, 0, 4, (byte) (name.length / 2) }, name,
                new byte[] { 16, 0, 0x07, (byte) 0xD0 }));
        b.write(DONE, 0, DONE.length);
        return b.toByteArray();
    }

    /** A token with a 2-byte little-endian length. */
    private static void token(ByteArrayOutputStream b, int type, byte[] data)
    {
        b.write(type);
        b.write(data.length);
        b.write(data.length >> 8);
        b.write(data, 0, data.length);
    }

    private static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts)
            b.write(p, 0, p.length);
        return b.toByteArray();
    }
}

/* Stand-in for WebLogic's RJVM message output stream: a call's service contexts, written into the message. */
package weblogic.rjvm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import weblogic.rmi.provider.BasicServiceContextList;

abstract class MsgAbbrevOutputStream {
    final BasicServiceContextList contexts = new BasicServiceContextList();
    final ByteArrayOutputStream message = new ByteArrayOutputStream();

    public abstract void setContext(int index, Object value) throws IOException;

    /** Writes each used context slot into the message as its number and text, then -1. */
    public void marshalCustomCallData() throws IOException {
        DataOutputStream out = new DataOutputStream(message);
        for (int i = 0; i < BasicServiceContextList.SIZE; i++) {
            Object context = contexts.getContext(i);
            if (context != null) {
                out.writeInt(i);
                out.writeUTF(context.toString());
            }
        }
        out.writeInt(-1);
        out.flush();
    }
}

/* Stand-in for WebLogic's RJVM: one call's message, sent from a remote ref to a server ref in this JVM. */
package weblogic.rjvm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import weblogic.rmi.provider.BasicServiceContextList;
import weblogic.rmi.spi.InboundRequest;

public final class CallMessage extends MsgAbbrevOutputStream {
    private final Object[] arguments;

    public CallMessage(Object[] arguments) {
        this.arguments = arguments;
    }

    @Override
    public void setContext(int index, Object value) {
        contexts.setContext(index, value);
    }

    /** Marshals the call and reads it back as the receiving side's request. */
    public InboundRequest send() throws IOException {
        marshalCustomCallData();
        final BasicServiceContextList received = new BasicServiceContextList();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message.toByteArray()));
        for (int i = in.readInt(); i >= 0; i = in.readInt()) {
            // Contexts arrive as toString text here; WebLogic sends the context objects
            // themselves.
            received.setContext(i, in.readUTF());
        }
        return new InboundRequest() {
            public Object getContext(int id) {
                return received.getContext(id);
            }

            public Object[] getArguments() {
                return arguments;
            }
        };
    }
}

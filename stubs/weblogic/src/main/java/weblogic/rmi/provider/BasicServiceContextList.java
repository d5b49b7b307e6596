/* Stand-in for WebLogic's RMI service context list: the numbered slots a call carries besides its arguments. */
package weblogic.rmi.provider;

public class BasicServiceContextList {
    public static final int SIZE = 32;

    private final Object[] contexts = new Object[SIZE];

    /** @return the context in slot {@code id}, or null for a free slot. */
    public synchronized Object getContext(int id) {
        return contexts[id];
    }

    public synchronized void setContext(int id, Object context) {
        contexts[id] = context;
    }
}

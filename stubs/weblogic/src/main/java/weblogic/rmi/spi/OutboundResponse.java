/* Stand-in for WebLogic's RMI outbound response: what a server ref sends back for a call. */
package weblogic.rmi.spi;

public class OutboundResponse {
    private Object result;
    private Throwable thrown;

    public synchronized void setResult(Object result) {
        this.result = result;
    }

    public synchronized void setThrowable(Throwable thrown) {
        this.thrown = thrown;
    }

    /** @return the call's result, or throws what the call threw. */
    public synchronized Object getResult() throws Throwable {
        if (thrown != null) {
            throw thrown;
        }
        return result;
    }
}

/* Stand-in for WebLogic's RMI inbound request: a received call's service contexts and arguments. */
package weblogic.rmi.spi;

public interface InboundRequest {
    /** @return the service context in slot {@code id}, or null. */
    Object getContext(int id);

    Object[] getArguments();
}

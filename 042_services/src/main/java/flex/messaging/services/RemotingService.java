/*
 * Names the current monitored transaction after a remoting message's destination and operation,
 * then hands control to the original serviceMessage body; naming failures are only logged, so
 * message handling proceeds either way.
 */
package flex.messaging.services;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;

import java.util.logging.Level;

@Weave
public class RemotingService {
	public Object serviceMessage(Message msg) {
		try {
			if (msg instanceof RemotingMessage) {
				RemotingMessage rmsg = (RemotingMessage) msg;
				// For example, destination "calc" and operation "add" give the name "calc/add".
				String path = rmsg.getDestination() + "/"
						+ rmsg.getOperation();
				AgentBridge
						.getAgent()
						.getTransaction()
						.setTransactionName(
								TransactionNamePriority.FRAMEWORK_HIGH, true,
								"Blazeds/RemotingService", path);
			}
		} catch (Exception e) {
			// Logging at FINE keeps a naming error from escaping into the message path.
			AgentBridge.getAgent().getLogger()
					.log(Level.FINE, e,
							"RemotingService serviceMessage(Message) method error");
		}
		// Runs for every message type, named or not, and returns the original method's result
		// unchanged.
		return Weaver.callOriginal();
	}

}

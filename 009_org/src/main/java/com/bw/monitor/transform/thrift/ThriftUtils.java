/*
 * Provides helpers shared by the woven Thrift classes. They set the agent's transaction name and
 * the traced method's metric name from a class name, an endpoint, a Thrift method name and an
 * optional phase, and they wrap or unwrap cross-process metadata between ### markers. Outbound
 * instrumentation formats metadata with MESSAGE_FORMAT and hands it to the agent as a header
 * value, and getValueFromMessage recovers the text between the markers. Strings and header bytes
 * are converted using UTF-8.
 */
package com.bw.monitor.transform.thrift;

import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThriftUtils {

	private static final String METRIC_NAME_FORMAT = "ExternalThrift/{0}/{1}/{2}/{3}";

	private static final String SERVER_NAME_FORMAT = "ExternalThrift/{0}/{1}/{2}";
	private static final String ASYNC_SERVER_NAME_FORMAT = "ExternalThrift/{0}/{1}";
	private static final String TRANSACTION_PREFIX = "Message";
	private static final String EXTERNAL_THRIFT = "ExternalThrift";

	public static final String SEND_REQUEST = "sendRequest";
	public static final String RECEIVE_RESPONSE = "receiveResponse";
	public static final String MESSAGE_FORMAT = "###{0}###";

	public static final Charset HEADER_CHARSET_ENCODING = Charset.forName("UTF-8");

    private static final Pattern MESSAGE_PATTERN = Pattern.compile("###(.*)###");

	/**
	 * Passes ExternalThrift, the class and, when methodName is not null, the method as name
	 * segments under the Message prefix at FRAMEWORK_HIGH priority. Async call sites pass null and
	 * get only the class segment.
	 */
	public static void nameThriftTransactionName(String realClassName, String methodName) {
		if (methodName != null) {
			AgentBridge.getAgent().getTransaction()
					.setTransactionName(TransactionNamePriority.FRAMEWORK_HIGH, false, TRANSACTION_PREFIX,
							new String[] { EXTERNAL_THRIFT, realClassName, methodName });
		} else {
			AgentBridge.getAgent().getTransaction()
					.setTransactionName(TransactionNamePriority.FRAMEWORK_HIGH, false, TRANSACTION_PREFIX,
							new String[] { EXTERNAL_THRIFT, realClassName });
		}
	}

	/**
	 * Chooses one of four formats. For example, "unknown:unknown", "a.B", "ping" and "sendRequest"
	 * give ExternalThrift/unknown:unknown/a.B/ping/sendRequest. With a null method the period
	 * moves into the method slot, and with both null the name ends at the class.
	 */
	public static void nameThriftMetricName(TracedMethod method, String realClassName, String addressAndPort,
			String methodName, String period) {
		if (period == null) {
			if (methodName != null) {
				method.setMetricName(new String[] {
						java.text.MessageFormat.format(SERVER_NAME_FORMAT, addressAndPort, realClassName, methodName) });
			} else {
				method.setMetricName(new String[] { "ExternalThrift" + "/" + addressAndPort + "/" + realClassName });
			}
		} else {
			if (methodName != null) {
				method.setMetricName(new String[] { java.text.MessageFormat.format(METRIC_NAME_FORMAT, addressAndPort,
						realClassName, methodName, period) });
			} else {
				method.setMetricName(
						new String[] { java.text.MessageFormat.format(SERVER_NAME_FORMAT, addressAndPort, realClassName, period) });
			}
		}
	}

	/**
	 * Throws if val is null. The bytes are UTF-8, matching byteBufferToString.
	 */
	public static ByteBuffer stringToByteBuffer(String val) {
		return ByteBuffer.wrap(val.getBytes(HEADER_CHARSET_ENCODING));
	}

	/**
	 * Decodes only the buffer's remaining bytes (position to limit), since framed and non-blocking
	 * transports hand out a slice of the whole frame; a read-only or direct buffer has no
	 * accessible array and throws.
	 */
	public static String byteBufferToString(ByteBuffer val) {
		return new String(val.array(), val.arrayOffset() + val.position(), val.remaining(), HEADER_CHARSET_ENCODING);
	}

	/**
	 * Finds the first ### and then matches greedily to the last ### on the same line, so
	 * "x###a###b###" yields "a###b". Returns null when no pair of markers exists.
	 */
	public static String getValueFromMessage(String message) {
        Matcher matches = MESSAGE_PATTERN.matcher(message);
        if (matches.find()) {
            return matches.group(1);
        } else {
            return null;
        }
    }
}

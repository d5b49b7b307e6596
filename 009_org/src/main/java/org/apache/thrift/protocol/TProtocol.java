/*
 * Instruments every Thrift protocol subclass so a tracing header travels inside struct payloads.
 * On write, writeFieldStop inserts an extra string field holding the header just before the real
 * stop marker. On read, readFieldBegin records a matching header field in a per-thread slot, and
 * the following readBinary decodes that field's bytes and passes the extracted value to the
 * current transaction. Instrumentation errors are logged at FINE and swallowed.
 */
package org.apache.thrift.protocol;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.thrift.THeader;
import com.bw.monitor.transform.thrift.ThriftUtils;

import java.nio.ByteBuffer;
import java.util.logging.Level;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransport;

@Weave(type = MatchType.BaseClass)
public abstract class TProtocol
{
	protected TTransport trans_;
	/**
	 * Links readFieldBegin to the next readBinary on the same thread, so those two calls must
	 * happen in that order.
	 */
	@NewField
	private ThreadLocal<THeader> headerThreadLocal;

	private TProtocol()
	{

	}

	protected TProtocol(TTransport trans) {
	  this.trans_ = trans;
	  this.headerThreadLocal = new ThreadLocal<THeader>();
	}

	public void writeFieldStop() throws TException
	{
		boolean containsMessage = false;
		try
		{
			// A null value means there is nothing to propagate, so no extra field is written.
			String header = AgentBridge.privateApi.getHeaderValue(this);
			if (header != null)
			{
				OneApm.getAgent().getLogger().log(Level.FINEST, "thrift message: {0}", new Object[] { header });
				TField field = new TField(THeader.HEADER.name(), THeader.HEADER.getType(), THeader.HEADER.getId());
				writeFieldBegin(field);
				containsMessage = true;
				writeBinary(ThriftUtils.stringToByteBuffer(header));
			}
		} catch (Throwable t) {
			AgentBridge.getAgent().getLogger().log(Level.FINE, t, "TProtocol writeFieldStop exception", new Object[0]);
		} finally {
			// Closes the field only if writeFieldBegin succeeded, even when writeBinary then
			// fails.
			if (containsMessage) {
				writeFieldEnd();
			}
		}

		// The original stop marker is written last, so the header field stays inside the struct.
		Weaver.callOriginal();
	}

	public TField readFieldBegin() throws TException
	{
		TField field = (TField) Weaver.callOriginal();
		try
		{
			THeader header = THeader.getTHeaderById(field.id);
			// Only a known header id whose type matches and is STRING is remembered. The field is
			// returned either way, so the caller still reads it.
			if ((header == THeader.EMPTY) || (field.type != header.getType()) || (field.type != TType.STRING))
				return field;

			headerThreadLocal.set(header);
			AgentBridge.getAgent().getLogger().log(Level.FINEST, "read field: {0}", new Object[] { Short.valueOf(field.id) });
		} catch (Throwable t) {
			AgentBridge.getAgent().getLogger().log(Level.FINE, t, "TProtocol readFieldBegin exception", new Object[0]);
		}

		return field;
	}

	public ByteBuffer readBinary() throws TException
	{
		ByteBuffer body = (ByteBuffer) Weaver.callOriginal();
		try
		{
			THeader header = headerThreadLocal.get();
			if ((header != null) && (body != null))
			{
				String message = ThriftUtils.byteBufferToString(body);

				AgentBridge.getAgent().getLogger().log(Level.FINEST, "read field message: {0}", new Object[] { message });

				String tracedMessage = ThriftUtils.getValueFromMessage(message);
				AgentBridge.getAgent().getLogger().log(Level.FINEST, "read field value: {0}", new Object[] { tracedMessage });
				if (tracedMessage != null)
				{
					// The transaction is converted before the request metadata is applied to it.
					AgentBridge.getAgent().getTransaction().convertToWebTransaction();
					AgentBridge.getAgent().getTransaction().getCrossProcessState().processRequestMetadata(tracedMessage);
				}

				// Cleared so later binary fields are not treated as headers.
				headerThreadLocal.set(null);
			}
		} catch (Throwable t) {
			AgentBridge.getAgent().getLogger().log(Level.FINE, t, "TProtocol readBinary exception", new Object[0]);
		}

		return body;
	}

	public abstract TTransport getTransport();

	public abstract void writeFieldBegin(TField paramTField) throws TException;
	public abstract void writeFieldEnd() throws TException;
	public abstract void writeBinary(ByteBuffer body) throws TException;
}

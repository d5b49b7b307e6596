/*
 * Hooks each Message.Builder.build. When the current transaction holds cross-process request
 * metadata, the metadata is merged into the builder as an unknown length-delimited field numbered
 * ProtobufUtil.NUMBER before the original build runs. On the receiving side, CodedInputStream
 * picks that field out again.
 */
package com.google.protobuf;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;
import com.bw.monitor.transform.protobuf.ProtobufUtil;

import java.util.logging.Level;

@Weave(type = MatchType.BaseClass)
public abstract class Message {

	@Weave(type = MatchType.Interface)
	public static abstract class Builder {

		@Trace(dispatcher = true)
		public Message build() {
			try {
				AgentBridge.getAgent().getTransaction().convertToWebTransaction();
				// FRAMEWORK_LOW is below the FRAMEWORK_HIGH used by the channel and callback
				// hooks.
				ProtobufUtil.nameRpcTransactionName(this.getClass().getName(), "build", TransactionNamePriority.FRAMEWORK_LOW);
				String data = AgentBridge.getAgent().getTransaction().getCrossProcessState().getRequestMetadata();
				AgentBridge.getAgent().getLogger().log(Level.FINEST, "Message build: {0}", data);
				// With no metadata, no field is added and the message is built unchanged.
				if (data!=null) {
					UnknownFieldSet unknownFieldSet = UnknownFieldSet.newBuilder()
				            .addField(ProtobufUtil.NUMBER, UnknownFieldSet.Field.newBuilder()
				                    .addLengthDelimited(ByteString.copyFromUtf8(data))
				                .build())
				        .build();
					// The merge happens before callOriginal, so the built message already contains
					// the metadata field.
					mergeUnknownFields(unknownFieldSet);
				}
			} catch (Throwable e) {
				AgentBridge.getAgent().getLogger().log(Level.FINE, e, "Protobuf Message build exception");
			}
			return Weaver.callOriginal();
		}

		public abstract Builder mergeUnknownFields(UnknownFieldSet unknownFields);
	}
}

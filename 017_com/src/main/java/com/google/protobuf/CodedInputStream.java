package com.google.protobuf;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.protobuf.ProtobufUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

@Weave(type = MatchType.BaseClass)
public abstract class CodedInputStream {

	/**
	 * Per-thread marker that the last tag read was TAG. readBytes consumes it and readTag clears it
	 * on any other tag, so only the value right after that tag is treated as metadata.
	 */
	@NewField
	private ThreadLocal<Integer> tagHolder = new ThreadLocal<>();
	
	private CodedInputStream(byte[] buffer, int off, int len) {
    }

    private CodedInputStream(InputStream input) {
    }

    public int readTag() throws IOException {
    	// The original tag is returned unchanged. The instrumentation only observes it.
    	int tag = Weaver.callOriginal();
    	try {
    		if (tag==ProtobufUtil.TAG) {
        		AgentBridge.getAgent().getLogger().log(Level.FINEST, "read field tag: {0}", tag);
    			tagHolder.set(tag);
    		} else {
    			tagHolder.set(null);
    		}
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINE, e, "CodedInputStream readTag exception");
		}
    	
        return tag;
    }

    /**
     * Runs after the original read, so the caller always gets the same ByteString even when
     * metadata handling throws.
     */
    public ByteString readBytes() throws IOException {
    	ByteString byteString = Weaver.callOriginal();
    	try {
			// Only acts when readTag just saw TAG on this thread. Other bytes fields pass through
			// untouched.
			if (tagHolder.get()!=null && byteString!=null) {
				String data = byteString.toStringUtf8();
				AgentBridge.getAgent().getLogger().log(Level.FINEST, "read field value: {0}", data);
				if (data!=null) {
					AgentBridge.getAgent().getTransaction().convertToWebTransaction();
					AgentBridge.getAgent().getTransaction().getCrossProcessState().processRequestMetadata(data);
				}
				// Cleared here, and by readTag on any other tag, so a skipped TAG field leaves no
				// marker for a later readBytes.
				tagHolder.set(null);
			}
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINE, e, "CodedInputStream readBytes exception");
		}
        return byteString;
    }
}

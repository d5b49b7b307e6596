package com.melvitix.pe.core;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.*;
import java.util.List;
import org.junit.Test;

/** Runs a transaction through the controller, woven as the client side. */
public class ClientControllerTest {
    @Test
    public void callerMetadataGoesIntoTheContext() throws Exception {
        Context context = new Context();
        context.setData("_TransactionId", "T100");
        run(context);
        List<TransactionRecord> ended = Recorder.ended();
        TransactionRecord tx = ended.get(ended.size() - 1);
        // The caller transaction's guid must be written into the context that was passed in.
        assertEquals(tx.guid, context.getData("_oneapmHeader"));
        assertTrue(tx.toString(), tx.metrics.contains("ExternalCsii/" + ServiceBasedCoreController.class.getName() + "/execute"));
    }

    /**
     * A no-op Service keeps the call local, so only the client-side record is produced and
     * checked.
     */
    @Trace(dispatcher = true)
    void run(Context context) throws Exception {
        // the constructor is the stand-in's; the weave class (first on the compile class path) lacks it
        ServiceBasedCoreController.class.getConstructor(Service.class).newInstance((Service) c -> {}).execute(context);
    }
}

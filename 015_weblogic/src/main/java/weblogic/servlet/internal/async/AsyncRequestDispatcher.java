package weblogic.servlet.internal.async;

import com.blueware.api.agent.weaver.SkipIfPresent;

/**
 * Instrumentation is skipped when this class is present.
 */
@SkipIfPresent
public class AsyncRequestDispatcher {

}

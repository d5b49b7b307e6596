package bw.monitor.transform.dralarix;

/**
 * Shared names and parameter keys used by both the DRALARIX client and server weaving.
 */
public class DralarixUtil {
	public static final String DRALARIX_METRIC_NAME = "DRALARIX";
	public static final String DRALARIX_FUNC = "dralarix_func";
	public static final String HTTP = "http";
	public static final String HTTPS = "https";
	public static final String X_BLUEWARE_APP_DATA = "x-blueware-app-data";
	/**
	 * Request parameter name that carries the agent's cross-process metadata from client to
	 * server.
	 */
	public static final String BLUEWARE_PARAM = "__blueware";
	public static final String URLENCODE_CHARSET = "UTF-8";

}

/* Stand-in for talvazo spark's request: one EJB call as it travels, with the caller's metadata. */
package com.talvazo.ejb.spark;

import java.io.Serializable;

public class SparkRequest implements Serializable {
    private final String homeName;
    private final String methodName;
    private final Object[] args;
    private String requestMetadata;

    public SparkRequest(String homeName, String methodName, Object[] args) {
        this.homeName = homeName;
        this.methodName = methodName;
        this.args = args;
    }

    public String getHomeName() {
        return homeName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getRequestMetadata() {
        return requestMetadata;
    }

    public void setRequestMetadata(String requestMetadata) {
        this.requestMetadata = requestMetadata;
    }
}

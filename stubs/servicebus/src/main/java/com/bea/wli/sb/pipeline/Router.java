/* Stand-in for Oracle Service Bus's router: a proxy service, named, that routes to a business service. */
package com.bea.wli.sb.pipeline;

public class Router {
    private final String name;
    private final BusinessService service;

    public Router(String name, BusinessService service) {
        this.name = name;
        this.service = service;
    }

    public String getName() {
        return name;
    }

    public BusinessService getService() {
        return service;
    }
}

/*
 * Central constants: service base URLs, the locations of the stack file, the webapp version and
 * the webapp package, the local server port and the API and base domain names.
 */
package com.jaltelor.meetpdc.config;

public class Config {
    public static final String DELIVERY_URL = "https://delivery.api-client-portal.example";
    public static final String CONTENT_SERVICE_URL = "https://content.api-client-portal.example";
    public static final String FILE_SERVICE_URL = "https://file.api-client-portal.example";
    /**
     * Unlike the other service URLs, this one ends with "/".
     */
    public static final String SHARE_SERVICE_URL = "https://share.api-client-portal.example/";
    public static final String STACK_URL = "https://code.client-portal.example/stack.json";
    public static final String WEBAPP_VERSION_URL = "https://code.client-portal.example/version.json";
    public static final String WEBAPP_URL = "https://code.client-portal.example/webapp.zip";
    public static final int LOCALHOST_PORT = 7081;
    public static final String API_DOMAIN_URL = "api-client-portal.example";
    public static final String BASE_DOMAIN_URL = "client-portal.example";
}

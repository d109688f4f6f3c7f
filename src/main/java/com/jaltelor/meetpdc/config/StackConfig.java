/*
 * Repeats Config's port and domain constants with the same values.
 */
package com.jaltelor.meetpdc.config;

public class StackConfig {
    public static final int LOCALHOST_PORT = 7081;
    public static final String API_DOMAIN_URL = "api-client-portal.example";
    public static final String BASE_DOMAIN_URL = "client-portal.example";
}

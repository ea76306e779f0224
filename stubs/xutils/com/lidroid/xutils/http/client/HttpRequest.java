/*
 * Stand-in for xUtils 2 (no package registry here serves it): only the members this app calls.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod {
        POST
    }
}

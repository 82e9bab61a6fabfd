/*
 * Plain holder for an HTTP reply's status code and body text.
 */
package com.ellelia.xtest.jdbc.virt.proxy.server;

public class HttpResponse {
    public int status;
    public String message;
}

// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: only what the Clickbox code calls.
package com.jalmenex.life.restclient;

import java.net.Proxy;

/** HTTP transport of the SDK; the stand-in works in-process, so the proxy is only kept. */
public class UrlConnectionExecutor {

    private Proxy proxy;

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }
}

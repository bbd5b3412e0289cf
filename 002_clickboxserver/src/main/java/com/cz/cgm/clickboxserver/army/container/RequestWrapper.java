/*
 * Exposes the two request details that client checks use. These are the TLS client certificate
 * chain, which the servlet container stores under the standard request attribute and which is null
 * when none was presented, and the remote address.
 */
package com.cz.cgm.clickboxserver.army.container;

import javax.servlet.http.HttpServletRequest;
import java.security.cert.X509Certificate;

/**
 * Údaje požadavku, které ověřuje RequestSecurityValidator
 */
public class RequestWrapper {
  private final HttpServletRequest request;

  public RequestWrapper(HttpServletRequest request) {
    this.request = request;
  }

  public X509Certificate[] getClientCertificates() {
    return (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
  }

  public String getRemoteAddr() {
    return request.getRemoteAddr();
  }
}

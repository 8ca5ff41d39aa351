// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.message;

import io.netty.handler.codec.http.HttpRequest;

import java.io.InputStream;

import org.mule.runtime.http.api.domain.entity.*;
import org.mule.runtime.http.api.server.ServerAddress;

public class NettyHttpRequestAdapter extends NettyHttpMessage
    implements org.mule.runtime.http.api.domain.message.request.HttpRequest {
  private final HttpEntity entity;

  public NettyHttpRequestAdapter(HttpRequest nettyRequest, ServerAddress serverAddress, InputStream content) {
    super(nettyRequest, serverAddress);
    this.entity = content == null ? EmptyHttpEntity.getInstance() : new InputStreamHttpEntity(content);
  }
  @Override
  protected String getBaseProtocol() { return "http"; }
  @Override
  public HttpEntity getEntity() { return entity; }
}

// Stand-in for the async-http-client WebSocket upgrade handler the project's client expects: a non-101 answer fails with BadStatusCodeException.
package com.ning.http.client.ws;

import com.ning.http.client.AsyncHandler;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.HttpResponseHeaders;
import com.ning.http.client.HttpResponseStatus;
import com.ning.http.client.UpgradeHandler;

import java.util.ArrayList;
import java.util.List;

public class WebSocketUpgradeHandler implements UpgradeHandler<WebSocket>, AsyncHandler<WebSocket> {

  private final List<WebSocketListener> listeners;
  private WebSocket webSocket;
  private int status;

  private WebSocketUpgradeHandler(List<WebSocketListener> listeners) {
    this.listeners = listeners;
  }

  @Override
  public STATE onStatusReceived(HttpResponseStatus responseStatus) {
    status = responseStatus.getStatusCode();
    return status == 101 ? STATE.UPGRADE : STATE.ABORT;
  }

  @Override
  public STATE onHeadersReceived(HttpResponseHeaders headers) {
    return STATE.CONTINUE;
  }

  @Override
  public STATE onBodyPartReceived(HttpResponseBodyPart bodyPart) {
    return STATE.CONTINUE;
  }

  @Override
  public WebSocket onCompleted() {
    // Unlike async-http-client, whose handler passes the exception to each listener's onError
    // before throwing it, this stub only throws, so listeners are never told of a failed upgrade
    // here.
    if (status != 101) {
      throw new BadStatusCodeException(status);
    }
    return webSocket;
  }

  @Override
  public void onSuccess(WebSocket webSocket) {
    this.webSocket = webSocket;
    for (WebSocketListener listener : listeners) {
      webSocket.addWebSocketListener(listener);
      listener.onOpen(webSocket);
    }
  }

  @Override
  public void onFailure(Throwable t) {
    listeners.forEach(listener -> listener.onError(t));
  }

  @Override
  public void onThrowable(Throwable t) {
    onFailure(t);
  }

  public void onClose(WebSocket webSocket, int status, String reason) {
    for (WebSocketListener listener : listeners) {
      listener.onClose(webSocket);
      if (listener instanceof WebSocketCloseCodeReasonListener) {
        ((WebSocketCloseCodeReasonListener) listener).onClose(webSocket, status, reason);
      }
    }
  }

  public static final class Builder {

    private final List<WebSocketListener> listeners = new ArrayList<>();

    public Builder addWebSocketListener(WebSocketListener listener) {
      listeners.add(listener);
      return this;
    }

    public WebSocketUpgradeHandler build() {
      return new WebSocketUpgradeHandler(listeners);
    }
  }
}

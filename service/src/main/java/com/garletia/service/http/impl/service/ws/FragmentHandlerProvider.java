package com.garletia.service.http.impl.service.ws;

import java.util.function.Consumer;

/**
 * Represents an object which is capable of returning a {@link FragmentHandler}.
 */
public interface FragmentHandlerProvider {

  /**
   * Returns a {@link FragmentHandler} for streaming the content of a message through this socket.
   *
   * @param disposeCallback a callback which receives the {@link FragmentHandler} when it is disposed
   * @return a {@link FragmentHandler}.
   */
  FragmentHandler getFragmentHandler(Consumer<FragmentHandler> disposeCallback);

}

package com.garletia.service.http.impl.service.ws;

import java.io.IOException;
import java.io.InputStream;

import org.mule.api.annotation.NoImplement;

/**
 * An object which is capable of writing fragments of a web socket frame
 *
 * @see DataFrameEmitter
 */
@NoImplement
public interface FragmentHandler {

  /**
   * Writes a fragment of the content of a frame being streamed.
   *
   * @param fragment the data containing the fragment
   * @return whether or not the fragment could be written
   * @throws IOException if an error happens during the write operation
   */
  boolean write(byte[] fragment) throws IOException;

  /**
   * Allows to obtain an {@link InputStream} related to the frame being streamed.
   *
   * @return an {@link InputStream}
   */
  InputStream getInputStream();

  /**
   * Completes the current frame
   */
  void complete();

  /**
   * Aborts the current frame
   */
  void abort();
}

/*
 * Exposes an InputStream as a Reactor Flux of WebSocket frames cut by InputStreamFramer. Each
 * subscribe call builds a new subscription and framer over the same stream. A request is forwarded
 * as a frame count, and the framer reads bufferSize-byte chunks, calling onNext for each frame and
 * onComplete at end of stream.
 */
package com.garletia.service.http.impl.netty.frame;

import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.IOException;
import java.io.InputStream;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.publisher.Flux;

/**
 * Publisher where the first requested frame gets populated with an input stream which data gets consumed at most fast as onNext is called.
 */
public class FramedPublisher extends Flux<WebSocketFrame> {

  private final InputStream inputStream;
  private final int bufferSize;
  private final boolean isText;

  public FramedPublisher(InputStream inputStream, boolean isText) {
    // Default chunk size is 8 KiB per frame.
    this(inputStream, isText, 8 * 1024);
  }

  public FramedPublisher(InputStream inputStream, boolean isText, int bufferSize) {
    this.inputStream = inputStream;
    this.bufferSize = bufferSize;
    this.isText = isText;
  }

  @Override
  public void subscribe(CoreSubscriber<? super WebSocketFrame> actual) {
    // Nothing is read until the subscriber calls request.
    actual.onSubscribe(new FramedPublisherSubscription(actual, inputStream, bufferSize, isText));
  }

  private static class FramedPublisherSubscription implements Subscription {

    private final CoreSubscriber<? super WebSocketFrame> subscriber;
    private final InputStreamFramer sender;

    FramedPublisherSubscription(CoreSubscriber<? super WebSocketFrame> subscriber, InputStream inputStream, int bufferSize, boolean isText) {
      this.subscriber = subscriber;
      sender = new InputStreamFramer(inputStream, new NotifyingSubscriberFrameConsumer(subscriber), isText, bufferSize);
    }

    @Override
    public void request(long requestedFrames) {
      try {
        // Frames are emitted synchronously on the requesting thread; a request made from inside
        // onNext only raises the framer's pending demand.
        sender.requestFrames(requestedFrames);
      } catch (IOException e) {
        // Closes the stream before signalling onError.
        sender.cancel();
        subscriber.onError(e);
      }
    }

    @Override
    public void cancel() {
      // Only closes the stream; the subscriber gets no terminal signal.
      sender.cancel();
    }
  }

  /**
   * Routes framer callbacks to the subscriber's onNext and onComplete.
   */
  private static class NotifyingSubscriberFrameConsumer implements InputStreamFramer.WebSocketFrameCallback {

    private final CoreSubscriber<? super WebSocketFrame> subscriber;

    public NotifyingSubscriberFrameConsumer(CoreSubscriber<? super WebSocketFrame> subscriber) {
      this.subscriber = subscriber;
    }

    @Override
    public void onWebSocketFrame(WebSocketFrame frame) {
      subscriber.onNext(frame);
    }

    @Override
    public void onStreamConsumed() {
      subscriber.onComplete();
    }
  }
}

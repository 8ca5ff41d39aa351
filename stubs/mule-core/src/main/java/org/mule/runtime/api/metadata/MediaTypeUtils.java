// Stand-in for the host runtime's API (org.mule.runtime.api.metadata).
package org.mule.runtime.api.metadata;

public final class MediaTypeUtils {
  private MediaTypeUtils() {}
  /** Whether content of this media type is text (sent as text frames, decoded as strings). */
  public static boolean isStringRepresentable(MediaType mediaType) {
    if (mediaType == null) {
      return false;
    }
    String sub = mediaType.getSubType();
    return mediaType.getPrimaryType().equals("text") || sub.equals("json") || sub.equals("xml")
        || sub.endsWith("javascript") || sub.equals("x-www-form-urlencoded") || sub.endsWith("+json")
        || sub.endsWith("+xml");
  }
}

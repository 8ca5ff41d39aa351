// Stand-in for the host runtime's API (org.mule.runtime.api.metadata).
package org.mule.runtime.api.metadata;

import java.nio.charset.Charset;
import java.util.*;

public final class MediaType {
  public static final MediaType ANY = new MediaType("*", "*", null);
  public static final MediaType TEXT = new MediaType("text", "plain", null);
  public static final MediaType BINARY = new MediaType("application", "octet-stream", null);
  private final String primaryType;
  private final String subType;
  private final Charset charset;
  private MediaType(String primaryType, String subType, Charset charset) {
    this.primaryType = primaryType.toLowerCase(Locale.ROOT);
    this.subType = subType.toLowerCase(Locale.ROOT);
    this.charset = charset;
  }
  /** Parses "type/subtype[; param=value]*"; only the charset parameter is kept. */
  public static MediaType parse(String value) {
    String[] parts = value.split(";");
    String[] types = parts[0].trim().split("/");
    if (types.length != 2 || types[0].trim().isEmpty() || types[1].trim().isEmpty()) {
      throw new IllegalArgumentException("Invalid media type: " + value);
    }
    Charset charset = null;
    for (int i = 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      if (eq > 0 && parts[i].substring(0, eq).trim().equalsIgnoreCase("charset")) {
        charset = Charset.forName(parts[i].substring(eq + 1).trim().replace("\"", ""));
      }
    }
    return new MediaType(types[0].trim(), types[1].trim(), charset);
  }
  public String getPrimaryType() { return primaryType; }
  public String getSubType() { return subType; }
  public Optional<Charset> getCharset() { return Optional.ofNullable(charset); }
  public String toRfcString() { return primaryType + "/" + subType + (charset == null ? "" : "; charset=" + charset.name()); }
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MediaType)) {
      return false;
    }
    MediaType other = (MediaType) o;
    return primaryType.equals(other.primaryType) && subType.equals(other.subType) && Objects.equals(charset, other.charset);
  }
  @Override
  public int hashCode() { return Objects.hash(primaryType, subType, charset); }
  @Override
  public String toString() { return toRfcString(); }
}

// Stand-in for the host runtime's API (org.mule.runtime.api.metadata).
package org.mule.runtime.api.metadata;

public final class DataType {
  private final Class<?> type;
  private final MediaType mediaType;
  private DataType(Class<?> type, MediaType mediaType) { this.type = type; this.mediaType = mediaType; }
  public static Builder builder() { return new Builder(); }
  public Class<?> getType() { return type; }
  public MediaType getMediaType() { return mediaType; }
  public static final class Builder {
    private Class<?> type = Object.class;
    private MediaType mediaType = MediaType.ANY;
    public Builder type(Class<?> type) { this.type = type; return this; }
    public Builder mediaType(MediaType mediaType) { this.mediaType = mediaType == null ? MediaType.ANY : mediaType; return this; }
    public DataType build() { return new DataType(type, mediaType); }
  }
}

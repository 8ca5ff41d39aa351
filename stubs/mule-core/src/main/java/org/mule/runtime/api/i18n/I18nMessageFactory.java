// Stand-in for the host runtime's API (org.mule.runtime.api.i18n).
package org.mule.runtime.api.i18n;

public final class I18nMessageFactory {
  private I18nMessageFactory() {}
  public static I18nMessage createStaticMessage(String message, Object... args) {
    return new I18nMessage(args == null || args.length == 0 ? message : String.format(message, args));
  }
}

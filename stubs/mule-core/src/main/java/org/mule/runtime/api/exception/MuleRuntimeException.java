// Stand-in for the host runtime's API (org.mule.runtime.api.exception).
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public class MuleRuntimeException extends RuntimeException {
  public MuleRuntimeException(I18nMessage message, Throwable cause) { super(message.getMessage(), cause); }
}

// Stand-in for the host runtime's API (org.mule.runtime.api.lifecycle).
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class InitialisationException extends MuleException {
  public InitialisationException(I18nMessage message, Throwable cause, Initialisable component) { super(message, cause); }
}

// Stand-in for the host runtime's API (org.mule.api.annotation).
package org.mule.api.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NoImplement {}

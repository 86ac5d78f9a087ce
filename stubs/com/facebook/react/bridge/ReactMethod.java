// Stand-in for React Native's bridge: marks a module method JS may call (JSStandIn.call finds it by name).
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
    /** true: JS waits for the method and gets its return value. */
    boolean isBlockingSynchronousMethod() default false;
}

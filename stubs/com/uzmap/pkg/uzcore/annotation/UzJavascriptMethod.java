// Stand-in for the APICloud module SDK: marks a method that the JS side calls.
package com.uzmap.pkg.uzcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UzJavascriptMethod {
}

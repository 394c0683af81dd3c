/*
 * Declares the name tag placed on model fields; it has no default, so each use must give one.
 */
package fr.pelsator.nds.lib.nas.models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Field-level name mapping, readable at runtime
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MyAnnotation {
	 public String name();
}

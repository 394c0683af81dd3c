/*
 * Runtime field annotation holding a required name for reflective lookup; @Inherited changes
 * nothing here, since it applies only to class annotations.
 */
package fr.pelsator.nds.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SQL {
	String name();
}

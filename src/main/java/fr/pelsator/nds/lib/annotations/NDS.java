/*
 * Runtime field annotation whose name is the key under which NdsProtocolSerializer reads and
 * writes that field in a PDU.
 */
package fr.pelsator.nds.lib.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NDS {

    String name();

}

// Stand-in for the Rong IM SDK (io.rong.imlib.MessageTag): names a message type and how it is
// stored.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {

	int NONE = 0;
	int ISPERSISTED = 1;
	int ISCOUNTED = 3;

	String value();

	int flag() default NONE;
}

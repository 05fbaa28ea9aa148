// Stand-in for the game's common library: marks a field as a setting of the broker.
package org.brirolor.common.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurableValue {

	String valueType();

	String description();
}

/*
 * Runtime-visible annotation for types and fields that names a class through value, with a
 * nullSafe flag that defaults to true.
 */
package proxy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeBinding {
	
	public boolean nullSafe() default true;
	
	public Class<?> value();
	
}

package oracle.rsi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or a method of a {@link StreamEntity} that gives the value of a column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface StreamField {

	/**
	 * @return the column name; empty means the member's own name
	 */
	String columnName() default "";
}

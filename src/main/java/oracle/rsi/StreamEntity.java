package oracle.rsi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances are ingested as rows of a table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StreamEntity {

	/**
	 * @return the table name; empty when the builder names the table
	 */
	String tableName() default "";
}

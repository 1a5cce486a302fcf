/*
 * Stand-in for the form validation library eu.inmite.android.lib.validations.form, which is not
 * served: just the members that this app calls.
 */
package eu.inmite.android.lib.validations.form.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The annotated EditText's whole text must match value; messageId names the error to show. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RegExp {
	String value();
	int messageId();
	int order() default 0;
}

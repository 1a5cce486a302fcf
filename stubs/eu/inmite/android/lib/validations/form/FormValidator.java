/*
 * Stand-in for the form validation library eu.inmite.android.lib.validations.form, which is not
 * served: just the members that this app calls.
 */
package eu.inmite.android.lib.validations.form;

import android.widget.TextView;

import eu.inmite.android.lib.validations.form.annotations.RegExp;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FormValidator {

	/**
	 * Checks the target's @RegExp fields in their order and stops at the first that fails, which
	 * goes to the callback. Returns whether all passed.
	 */
	public static boolean validate(Object target, SimpleErrorPopupCallback callback) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(RegExp.class)) {
					fields.add(field);
				}
			}
		}
		Collections.sort(fields, new Comparator<Field>() {
			public int compare(Field a, Field b) {
				return a.getAnnotation(RegExp.class).order() - b.getAnnotation(RegExp.class).order();
			}
		});
		for (Field field : fields) {
			RegExp rule = field.getAnnotation(RegExp.class);
			try {
				field.setAccessible(true);
				TextView view = (TextView) field.get(target);
				if (!view.getText().toString().matches(rule.value())) {
					callback.validationFailed(view, rule.messageId());
					return false;
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return true;
	}
}

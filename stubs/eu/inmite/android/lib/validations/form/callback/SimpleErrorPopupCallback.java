/*
 * Stand-in for the form validation library eu.inmite.android.lib.validations.form, which is not
 * served: just the members that this app calls.
 */
package eu.inmite.android.lib.validations.form.callback;

import android.content.Context;
import android.widget.TextView;

/** Shows a failed field's message as the error popup on that field. */
public class SimpleErrorPopupCallback {

	private final Context context;

	public SimpleErrorPopupCallback(Context context) {
		this.context = context;
	}

	public void validationFailed(TextView field, int messageId) {
		field.requestFocus();
		field.setError(context.getString(messageId));
	}
}

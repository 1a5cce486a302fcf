/*
 * Shows the driver terms page in a WebView loaded once in onCreate; the screen makes no backend
 * calls, so activityCallback is empty.
 */
package de.quabefen.taxee.activity;

import android.os.Bundle;
import android.webkit.WebView;

import de.quabefen.taxeedriver.R;

public class TermsActivity extends BaseActivity {

	@Override
	public void setCurrentActivity() {
		activity = this;
	}

	@Override
	public void activityCallback(Object resObj, int callbackIdentifier) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		
		WebView wvTerms = (WebView) findViewById(R.id.wv_terms);		
		wvTerms.loadUrl ("http://cab-company.example/fahrer-agb?in_app=true");
	}
}

/*
 * Shows the legal notice page in a WebView loaded in onCreate; the screen starts no backend calls,
 * so activityCallback is left empty.
 */
package de.quabefen.taxee.activity;

import android.os.Bundle;
import android.webkit.WebView;

import de.quabefen.taxeedriver.R;

public class ImpressumActivity extends BaseActivity {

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
		setContentView(R.layout.activity_impressum);
		
		WebView wvImpressum = (WebView) findViewById(R.id.wv_impressum);		
		wvImpressum.loadUrl ("http://cab-company.example/impressum?in_app=true");
	}
}

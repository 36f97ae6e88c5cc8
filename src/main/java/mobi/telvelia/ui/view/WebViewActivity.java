/*
 * Shows one web page from the intent's "link" extra inside a WebView, with the "title" extra as
 * heading, the link's scheme and host as subtitle, a progress bar, close, share and
 * open-in-browser buttons, and a banner ad. The back key is handled by onKey on the WebView: it
 * first dismisses a showing banner, then walks the page history, and only then closes the
 * activity. onPause and onResume report background and foreground to the controller. onDestroy
 * sends the user back to the splash screen when the controller is not initialized.
 */
package mobi.telvelia.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;

import mobi.telvelia.R;

import unnamed.AdManager;
import unnamed.AppHelper;
import unnamed.SiteInfo;
import unnamed.TelveLiaController;

public class WebViewActivity extends Activity implements View.OnKeyListener {

	ProgressBar progressBar;
	WebView webView;

	TextView titleView;
	TextView subtitleView;
	View closeButton;
	View openInBrowserButton;
	View shareButton;

	ViewGroup adContainer;

	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init view
		setContentView(R.layout.telvelia_webview);

		// get data
		final String link = getIntent().getStringExtra("link");
		final String title = getIntent().getStringExtra("title");

		// validate
		if (TextUtils.isEmpty(link)) {
			finish(); // reject
			return;
		}

		// reference control
		webView = (WebView) findViewById(R.id.webview);
		adContainer = (ViewGroup)findViewById(R.id.advWebview);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		titleView = (TextView) findViewById(R.id.title);
		subtitleView = (TextView) findViewById(R.id.subtitle);
		closeButton = findViewById(R.id.btn_close);
		openInBrowserButton = findViewById(R.id.btn_open_in_browser);
		shareButton = findViewById(R.id.btn_share);

		// init webview for html rendering
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setAppCacheMaxSize( 8 * 1024 ); // 8 KB
		webView.getSettings().setAppCacheEnabled( true );
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setUseWideViewPort(false);

		// hook chrome
		webView.setWebChromeClient(new WebChromeClient());

		// render priority and cache mode
		webView.getSettings().setRenderPriority( WebSettings.RenderPriority.HIGH );
		webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );

		// set focus
		webView.requestFocus(View.FOCUS_DOWN);

		// events
		webView.setOnKeyListener(this); // keyboard event
		webView.setWebViewClient(new NavigationWebViewClient()); // navigate render html
		// This chrome client replaces the one set above and drives the progress bar. A value below
		// 100 makes a hidden bar visible again, so each new page load shows it; exactly 100 hides
		// it. For example, 40 shows the bar at 40, and 100 hides it.
		webView.setWebChromeClient( new WebChromeClient() {

			@Override 
			public void onProgressChanged(WebView view, int newProgress){				
				if ( newProgress < 100 && progressBar.getVisibility() == ProgressBar.INVISIBLE ){ 
					progressBar.setVisibility( View.VISIBLE ); 
				} 

				progressBar.setProgress( newProgress ); 
				if (newProgress == 100) {
					progressBar.setVisibility(View.INVISIBLE);	    		 
				}
			}			
		});

		// close window event
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// share event
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shareText = getString(R.string.news_share_content);

				// Every occurrence of the word "link" in the share text resource becomes the page
				// address. The title travels separately as the subject.
				shareText = shareText.replace("link", link);

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sharingIntent);	
			}
		});

		// open by browser
		openInBrowserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.openUrl(WebViewActivity.this, link, true);
			}
		});

		// load url to webview
		webView.loadUrl(link);

		//
		// update title and domain
		//
		titleView.setText(title);
		// Only the protocol and host are kept, so the port, path and query are dropped from the
		// subtitle. A link that URL cannot parse is shown whole instead.
		try {
			URL hostInfo = new URL(link);
			String domainName = hostInfo.getProtocol() + "://" + hostInfo.getHost();
			subtitleView.setText(domainName);
		} catch (MalformedURLException ex) {
			subtitleView.setText(link);
		}

		//
		// banner ad
		//
		SiteInfo site = new SiteInfo();
		site.adCode = getString(R.string.admob_webview_id_default);
		AdManager.getInstance(this).showBanner(site, adContainer, AdManager.AdPosition.Detail);
	}

	/**********************************************************************
	 * Handle back button pressed
	 **********************************************************************/
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down events are looked at. Key-up events and every key other than back return
		// false, so the WebView handles them normally.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			WebView webView = (WebView) v;
			switch (keyCode) {                                                        

			case KeyEvent.KEYCODE_BACK:
				// Each back press is consumed. A visible banner with content is removed first. The
				// next press goes back in page history, and finish happens only once no history is
				// left.
				if (adContainer.getVisibility() == View.VISIBLE && adContainer.getChildCount() > 0) {
					adContainer.removeAllViews();
					adContainer.setVisibility(View.GONE);
				} else {
					if(webView.canGoBack()){
						webView.goBack();
					}else{
						finish();
						return true;
					}
				}
				return true;
			}

		}
		return false;
	}

	/**********************************************************************
	 * Restart from splash if the app is not initialized
	 **********************************************************************/
	@Override
	protected void onDestroy() {
		// With FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP, the splash screen is started so
		// the app can set itself up again.
		if (!TelveLiaController.isInitialized()) {
			Intent nextIntent = new Intent(this, TelveLiaSplash.class);
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(nextIntent);
		}

		super.onDestroy();
	}

	/**********************************************************************
	 * Handle background/foreground
	 **********************************************************************/
	@Override
	protected void onPause() {
		super.onPause();

		TelveLiaController.markBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();

		TelveLiaController.markForeground();
	}

	/**********************************************************************
	 * Handle links inside website data
	 **********************************************************************/
	class NavigationWebViewClient extends WebViewClient {
		/**
		 * Installing this client, though it overrides nothing, makes the WebView load followed
		 * links itself using WebViewClient's defaults, rather than handing them to another app.
		 */
		private NavigationWebViewClient() {}
	}	

}

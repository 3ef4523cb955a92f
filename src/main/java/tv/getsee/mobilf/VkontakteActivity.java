/*
 * Runs the VK OAuth authorization-code flow in a WebView and returns the code to the caller as an
 * activity result. onCreate loads the authorize page for the client id from the "vkAppId" extra,
 * and the inner client checks each URL as it starts loading. A redirect to blank.html carrying a
 * code finishes with RESULT_OK and a copy of the launching intent holding the "code" extra. Error
 * redirects and exceptions finish with RESULT_CANCELED.
 */
package tv.getsee.mobilf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class VkontakteActivity extends Activity {
	WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		webview = findViewById(R.id.web);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		// The cache is cleared so the authorize page is fetched fresh.
		webview.clearCache(true);
		webview.setWebViewClient(new VkWebViewClient());
		String vkAppId = getIntent().getStringExtra("vkAppId");
		String authURL = "https://oauth.vk.com/authorize?" +
			"client_id=" + vkAppId +
			"&scope=offline,wall,groups,email&" +
			"redirect_uri=https://oauth.vk.com/blank.html&" +
			"response_type=code&v=5.80";
		webview.loadUrl(authURL);
		webview.setVisibility(View.VISIBLE);
	}
	
	class VkWebViewClient extends WebViewClient {
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	      super.onPageStarted(view, url, favicon);
	      // Checked on page start, so the redirect is caught before blank.html is shown.
	      parseUrl(url);
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	      super.onPageFinished(view, url);
	    }

	    private void parseUrl(String url) {
	        try {
	          if (url == null) {
	        	  return;
	          }
	          // Only the code redirect or a URL holding "error?err" leads to a result; other pages
	          // are left to load.
	          if(url.startsWith("https://oauth.vk.com/blank.html#code") || url.contains("error?err")) {
	        	  if (!url.contains("error")) {
		        	  String appToken = url.replace("https://oauth.vk.com/blank.html#code=", "");
		              webview.setVisibility(View.GONE);
		              Intent data = new Intent(getIntent());
		              data.putExtra("code", appToken);
		              setResult(Activity.RESULT_OK, data);
		              finish();
	        	  } else {
					  // Any URL containing "error" lands here, even one that starts with the code
					  // prefix.
					  setResult(Activity.RESULT_CANCELED);
					  finish();
				  }
	          }
	        } catch (Exception e) {
	          e.printStackTrace();
			  setResult(Activity.RESULT_CANCELED);
	          finish();
	        }
	    }
	}
}

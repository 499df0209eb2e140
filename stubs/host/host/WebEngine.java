/*
 * Stand-in for the phone's web engine, which Robolectric's WebView does not run: a load finishes as on a
 * phone, so the WebView's client hears onPageStarted and onPageFinished on the main thread after the
 * call that loaded the url (a client set just after loadUrl hears them too). The Driver's screen shows
 * a WebView's url and the text of the page that the server on this machine serves there.
 * Registered for every test in robolectric.properties.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
	@RealObject
	private WebView web;

	@Implementation
	@Override
	protected void loadUrl(final String url) {
		super.loadUrl(url);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				WebViewClient client = getWebViewClient();
				if (client != null) {
					client.onPageStarted(web, url, null);
					client.onPageFinished(web, url);
				}
			}
		});
	}

	/** The url and the text of the page that the server on this machine serves there; a url off this machine alone. */
	static String page(String url) {
		if (url == null) return "";
		try {
			URL u = new URL(url);
			if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) return url;
			try (InputStream in = u.openStream()) {
				String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				return url + " " + html.replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replace("&lt;", "<").replace("&gt;", ">")
						.replace("&amp;", "&").replaceAll("\\s+", " ").trim();
			}
		} catch (IOException e) {
			return url;
		}
	}
}

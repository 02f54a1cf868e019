package de.mirorix.alpregio.Churfranken;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.api.WebUtils;
import de.mirorix.objects.FeedItem;
import de.mirorix.utils.MyWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebViewActivity extends Activity implements View.OnClickListener {

	private WebView webView;
	private ProgressBar progressSmall;
	private TextView webViewHeader;
	private ImageButton buttonBack;
	private ImageButton buttonForward;
	/**
	 * Address from the "url" extra; it must be present, since onCreate calls startsWith on it.
	 */
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviews);

		url = getIntent().getStringExtra("url");

		// Headertext anpassen
		webViewHeader = (TextView) findViewById(R.id.webViewTitle);
		webViewHeader.setText(getIntent().getStringExtra("headerText"));

		progressSmall = (ProgressBar) findViewById(R.id.progressBarSmall);
		webView = (WebView) findViewById(R.id.webView);
		buttonBack = (ImageButton) findViewById(R.id.buttonBackward);
		buttonForward = (ImageButton) findViewById(R.id.buttonForward);

		buttonBack.setOnClickListener(this);
		// Alpha 102 of 255 draws the button backgrounds at 40 percent opacity.
		buttonBack.getBackground().setAlpha(102);
		buttonForward.setOnClickListener(this);
		buttonForward.getBackground().setAlpha(102);

		// The custom client is handed the progress bar and both navigation buttons.
		final WebViewClient wvc = new MyWebViewClient(progressSmall,
				buttonBack, buttonForward);
		webView.setWebViewClient(wvc);
		webView
		 .getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		
		// wenn Datei lokal gespeichert ist
		if (url.startsWith("file://")) {
			// fuege /android_asset/ nach file:// ein
			url = url.substring(0, 7).concat("/android_asset/").concat(
					url.substring(7));
		}
		// wenn RSS Feed geladen werden soll
		if (url.startsWith("feed://")) {
			// Downloading and parsing run off the main thread; the page is loaded only if the
			// activity is still open and a page was built.
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					return getHtmlString(params[0]);
				}

				@Override
				protected void onPostExecute(String result) {
					// A result arriving after the activity started finishing is dropped.
					if (!isFinishing()) {
						if (result != null && webView != null) {
							webView.loadData(result, "text/html", "utf-8");
						} else {
							Toast
									.makeText(
											WebViewActivity.this,
											getString(R.string.Es_konnte_leider_keine_Verbindung_zu_der_Webseite_hergestellt_werden_),
											Toast.LENGTH_LONG).show();
							// On failure the progress bar is hidden here, since no page load
							// follows.
							progressSmall.setVisibility(ProgressBar.GONE);
						}
					}
				}
			}.execute(url);
		} else {
			webView.loadUrl(url);
		}
	}

	public void onClick(View view) {
		if (view == buttonBack) {
			// Back and forward move only within the WebView's own history.
			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (view == buttonForward) {
			if (webView.canGoForward()) {
				webView.goForward();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// destroy webview
		if (webView != null) {
			webView.destroy();
		}
	}

	/**
	 * Downloads the RSS feed, keeps only items whose date lies after the current time, and renders
	 * them in feed order as an HTML page. Any exception during download or parsing, including a
	 * date in another format, makes it return null.
	 */
	private String getHtmlString(String url) {
		String htmlString = null;

		try {

			url = url.replace("feed://", "http://");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			// Ressource laden
			InputStream inputStream = getFromWeb(url);
			xpp.setInput(new InputStreamReader(inputStream, "utf-8"));

			SimpleDateFormat dateFormatParser = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			Date todayDate = new Date(System.currentTimeMillis());

			ArrayList<FeedItem> items = new ArrayList<FeedItem>();
			// Tags outside an item, such as the channel's own title, are ignored.
			boolean insideItem = false;

			String tmpTitle = null;
			String tmpLink = null;
			Date tmpDate = null;
			String tmpDescription = null;
			String tmpImageUrl = null;

			// Returns the type of the current event (START_TAG, END_TAG, etc.)
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_DOCUMENT) {

				} else if (eventType == XmlPullParser.START_TAG) {

					// item-tag gefunden
					if (xpp.getName().equals("item")) {
						insideItem = true;
						// each item starts without the values of the one before
						tmpTitle = tmpLink = tmpDescription = tmpImageUrl = null;
						tmpDate = null;
					}
					// title, link, description-tag gefunden
					else if (insideItem && xpp.getName().equals("title")) {
						tmpTitle = xpp.nextText();
					} else if (insideItem && xpp.getName().equals("link")) {
						tmpLink = xpp.nextText();
					} else if (insideItem && xpp.getName().equals("date")) {
						// Dates must match yyyy-MM-dd HH:mm; a mismatch throws and drops the whole
						// feed.
						tmpDate = dateFormatParser.parse(xpp.nextText());
					} else if (insideItem
							&& xpp.getName().equals("description")) {
						tmpDescription = xpp.nextText();
					} else if (insideItem && xpp.getName().equals("enclosure")) {
						// The first attribute of the enclosure tag is taken as the image address.
						tmpImageUrl = xpp.getAttributeValue(0);
					}

				} else if (eventType == XmlPullParser.END_TAG) {
					// close item-tag -> Fuege neuen FeedItem hinzu, das in der
					// Zukunft liegt
					if (xpp.getName().equals("item") && insideItem) {
						insideItem = false;

						// Pruefe ob Datum in Zukunft liegt
						if (tmpDate != null && tmpDate.after(todayDate)) {
							items.add(new FeedItem(tmpTitle, tmpLink, tmpDate,
									tmpDescription, tmpImageUrl));
						}
					}
				}
				// nextText has already moved the parser to the closing tag of the text element;
				// next then advances past it.
				eventType = xpp.next();
			}

			SimpleDateFormat dateFormatDay = new SimpleDateFormat("dd.MM.yyyy");
			SimpleDateFormat dateFormatTime = new SimpleDateFormat("HH:mm");
			StringBuffer buff = new StringBuffer();

			buff
					.append("<html><head><META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\"></head><body>");
			for (FeedItem f : items) {
				// append Titel
				buff.append("<h3 style=\"display:inline\">");
				buff.append(htmlEncode(f.getTitle()));
				buff.append("</h3><br/>");

				// append Datum, Uhrzeit
				buff.append(String.format(getString(R.string.am__s_um__s_Uhr),
						dateFormatDay.format(f.getDate()), dateFormatTime
								.format(f.getDate())));

				// append Bild, Beschreibung
				buff.append("<p>");
				// Each item gets a 100-pixel-wide image floated left of its description.
				buff
						.append(String
								.format(
										"<img style=\"float: left;margin-right:10px;margin-top=10px;\" src=\"%s\" width=\"100\">",
										htmlEncode(f.getImageUrl())));
				// The link is HTML-encoded before it goes into the href attribute.
				buff.append(String.format(
						"<p>%s<a href=\"%s\"><br/>Weitere Informationen...</a><br/></p>"
						, f.getDescription(), htmlEncode(f.getLink())));
				buff.append("</p>");

				buff.append("<br/><hr><br/>");
			}
			buff.append("</body></html>");

			htmlString = buff.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return htmlString;
	}

	/**
	 * Keeps null as null and HTML-encodes any other text.
	 */
	private static String htmlEncode(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Returns the response body stream, or null when there is no body or the request fails;
	 * failures are only logged.
	 */
	private InputStream getFromWeb(String url) {
		InputStream inputStream = null;
		DefaultHttpClient httpCLI = new DefaultHttpClient();
		// The address is passed through WebUtils.rewriteUrl before the request.
		HttpGet getThis = new HttpGet(WebUtils.rewriteUrl(url));
		try {
			HttpResponse myResponse = httpCLI.execute(getThis);
			HttpEntity entity = myResponse.getEntity();
			if (entity != null) {
				inputStream = entity.getContent();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return inputStream;
	}

}

/*
 * An activity that loads a URL taken from the launching intent into a WebView, with a bottom bar
 * of back, forward, refresh and close image buttons. The button images are decoded from entries in
 * the jar that holds this class. Click listeners and the web client find views again through fixed
 * ids instead of keeping references. The web client keeps navigation inside the view and swaps the
 * forward icon as pages start and finish. The chrome client drives the window progress bar and
 * title, and cookie syncing runs only while the activity is in the foreground.
 */
package com.teltaro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class AdBrowser extends Activity {

	/**
	 * Intent extra keys. Each SHOW flag is read with a default of true, so a button is hidden only
	 * when the caller passes false explicitly.
	 */
	public static final String EXTRA_URL = "extra_url";
	public static final String EXTRA_SHOW_BACK = "open_show_back";
	public static final String EXTRA_SHOW_FORWARD = "open_show_forward";
	public static final String EXTRA_SHOW_REFRESH = "open_show_refresh";
	/**
	 * Fixed view ids. Listeners look views up by these ids at event time, and the web view's ABOVE
	 * rule anchors on the bottom bar's id.
	 */
	private static final int BOTTOM_BAR_ID = 100;
	private static final int WEB_VIEW_ID = 101;
	private static final int FORWARD_BUTTON_ID = 102;
	private static final int BACK_BUTTON_ID = 103;

	/**
	 * Asks the class loader for the resource's location, trims that path down to the enclosing jar
	 * file, then opens the jar and decodes the named entry. Any failure, including a missing
	 * resource whose lookup returns null, is printed and yields a null bitmap, so callers may
	 * receive null.
	 */
	public Bitmap bitmapFromJar(String image) {
		  Bitmap img = null;
		  JarFile jar = null;
		  InputStream is = null;
		  try {
		    // Resolve the path of the jar that holds the resource
		    String uri = AdBrowser.class.getClassLoader().getResource(image).getFile();
		    // When the path starts with the marker, its first five characters are dropped before
		    // the jar path is cut out.
		    if(uri.startsWith(AdEncryption.unscramble(""))) {
		      uri = uri.substring(5);
		    }
		    // The path is cut only when the marker sits after the first character. Both -1 (not
		    // found) and 0 leave the whole path in use as the jar path.
		    int offset = uri.indexOf(AdEncryption.unscramble(""));
		    String jarfile = uri;
		    if(offset > 0){
		      jarfile = uri.substring(0, offset);
		    }
		    jar = new JarFile(jarfile);
		    ZipEntry entry = jar.getJarEntry(image);
		    is = jar.getInputStream(entry);
		    img = BitmapFactory.decodeStream(is);
		  } catch (Exception e) {
			  e.printStackTrace();
		  } finally {
			    // Closing in finally releases the jar and the stream even when decoding throws.
			    // Errors from close itself are ignored.
			    if(jar != null){
			      try{
			        jar.close();
			      } catch (Exception e) {}
			    }
			    if(is != null){
			      try{
			        is.close();
			      } catch (Exception e) {}
			    }
		  }
		  return img;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RelativeLayout rl = new RelativeLayout(this);
		
		/*************************************************************
		 * Create the web view
		 *************************************************************/
		WebView wv = new WebView(this);

		/*************************************************************
		 * Attach a progress bar to the top of the window
		 *************************************************************/
		super.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		// Window features must be requested before setContentView, which runs near the end of this
		// method.
		super.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,  Window.PROGRESS_VISIBILITY_ON);

		Intent intent = getIntent();
		
		/*************************************************************
		 * The bottom bar will hold buttons for back, forward, etc...
		 *************************************************************/
		LinearLayout bottomBar = new LinearLayout(this);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setId(BOTTOM_BAR_ID);
		// With a fixed sum of 100 and four children of weight 25, each visible button gets a
		// quarter of the bar. A GONE button leaves its quarter empty rather than sharing it out.
		bottomBar.setWeightSum(100f);
		
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// The web view fills the space above the bottom bar. This rule refers to BOTTOM_BAR_ID,
		// which was set on the bar above.
		rllp.addRule(RelativeLayout.ABOVE, BOTTOM_BAR_ID);
		
		bottomBar.setBackgroundDrawable(new BitmapDrawable(bitmapFromJar(AdEncryption.unscramble(""))));
		
		rl.addView(wv, rllp);
		
		RelativeLayout.LayoutParams rllp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(bottomBar, rllp2);
		
		LinearLayout.LayoutParams lllp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		lllp4.weight = 25;
		lllp4.gravity = Gravity.CENTER_VERTICAL;
		
		ImageButton backButton = new ImageButton(this);
		
		backButton.setBackgroundColor(Color.TRANSPARENT);
		
		backButton.setId(BACK_BUTTON_ID);
		bottomBar.addView(backButton, lllp4);
		
		// Hidden buttons use GONE, so they are not drawn and take no width of their own.
		if(!intent.getBooleanExtra(EXTRA_SHOW_BACK, true)){
			backButton.setVisibility(ImageButton.GONE);
		}
		
		backButton.setImageBitmap(bitmapFromJar(AdEncryption.unscramble("")));
		
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Back walks the page history first and closes the activity only when no earlier
				// page is left.
				WebView wv = findViewById(WEB_VIEW_ID);
				if(wv.canGoBack()){
					wv.goBack();
				}
				else{
					finish();
				}
			}
			
		});

		/*************************************************************
		 * Forward button
		 *************************************************************/
		ImageButton forwardButton = new ImageButton(this);
		
		forwardButton.setBackgroundColor(Color.TRANSPARENT);
		
		forwardButton.setId(FORWARD_BUTTON_ID);
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		lllp.weight = 25;
		lllp.gravity = Gravity.CENTER_VERTICAL;
		
		bottomBar.addView(forwardButton, lllp);
		
		if(!intent.getBooleanExtra(EXTRA_SHOW_FORWARD, true)){
			forwardButton.setVisibility(ImageButton.GONE);
		}
		
		forwardButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				WebView wv = findViewById(WEB_VIEW_ID);
				wv.goForward();
			}
			
		});
		
		/*************************************************************
		 * Refresh button
		 *************************************************************/
		ImageButton refreshButton = new ImageButton(this);

		refreshButton.setImageBitmap(bitmapFromJar(AdEncryption.unscramble("")));
		
		
		refreshButton.setBackgroundColor(Color.TRANSPARENT);
		
		LinearLayout.LayoutParams lllp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lllp2.weight = 25;
		lllp2.gravity = Gravity.CENTER_VERTICAL;
		
		bottomBar.addView(refreshButton, lllp2);
		
		if(!intent.getBooleanExtra(EXTRA_SHOW_REFRESH, true)){
			refreshButton.setVisibility(ImageButton.GONE);
		}
		
		refreshButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				WebView wv = findViewById(WEB_VIEW_ID);
				wv.reload();
			}
			
		});
		
		ImageButton closeButton = new ImageButton(this);

		closeButton.setImageBitmap(bitmapFromJar(AdEncryption.unscramble("")));
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		
		LinearLayout.LayoutParams lllp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lllp3.weight = 25;
		lllp3.gravity = Gravity.CENTER_VERTICAL;
		
		bottomBar.addView(closeButton, lllp3);
		
		closeButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		super.getWindow().requestFeature(Window.FEATURE_PROGRESS);

		/*************************************************************
		 * Keep cookies synced while the page is shown
		 *************************************************************/
		CookieSyncManager.createInstance(this);
		// Sync starts here and is then stopped in onPause and restarted in onResume, so it runs
		// only while the activity is visible.
		CookieSyncManager.getInstance().startSync();

		/*************************************************************
		 * Enable Javascript
		 *************************************************************/
		wv.getSettings().setJavaScriptEnabled(true);

		/*************************************************************
		 * A WebViewClient allows you to handle a variety of events
		 * fired from your WebView.  If you do not use a WebViewClient,
		 * certain URLs will get kicked out to the Android browser.
		 *************************************************************/
		wv.loadUrl(intent.getStringExtra(EXTRA_URL));

		// The listeners look this id up only when they fire, so assigning it after they were
		// created still works.
		wv.setId(WEB_VIEW_ID);

		wv.setWebViewClient( new WebViewClient() {

			// Every page start resets the forward icon to one image. onPageFinished then picks
			// between two images depending on whether forward history exists.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				ImageButton forwardButton = findViewById(FORWARD_BUTTON_ID);
				forwardButton.setImageBitmap(bitmapFromJar(AdEncryption.unscramble("")));
				
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				ImageButton forwardButton = findViewById(FORWARD_BUTTON_ID);
				if(view.canGoForward()){
					forwardButton.setImageBitmap(bitmapFromJar(AdEncryption.unscramble("")));
				}
				else{
					forwardButton.setImageBitmap(bitmapFromJar(AdEncryption.unscramble("")));
				}
				
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The platform's error description is appended to a fixed prefix and shown
				// briefly.
				Toast.makeText(view.getContext(), AdEncryption.unscramble("")+description, Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every link inside this web view
				// instead of handing it to another app.
				view.loadUrl(url);

				return true;
			}

		});

		/*************************************************************
		 * Activity.setContentView lets you programmatically create a view.
		 *************************************************************/
		
		this.setContentView(rl);

		/*************************************************************
		 * WebChromeClient is used to process events that are not nessisary
		 * related to the actual content... for example just the title
		 *************************************************************/
		wv.setWebChromeClient(new WebChromeClient() {
			// WebView reports progress from 0 to 100, while Activity.setProgress expects 0 to
			// 10000, so the value is multiplied by 100; for example, 45 becomes 4500. The title is
			// reset to a fixed string on each update and replaced by the page URL once progress
			// reaches 100.
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different
				// scales.
				// The progress meter will automatically disappear when we
				// reach 100%
				final Activity activity = (Activity)view.getContext();
				activity.setTitle(AdEncryption.unscramble(""));
				activity.setProgress(progress * 100);
				
				if(progress == 100){
					activity.setTitle(view.getUrl());
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with startSync in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

}

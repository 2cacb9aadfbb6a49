package com.quavonex.app.Engine;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.quavonex.app.Tools.SpeechRecognition;

/**
 * Holds the app's one WebView, which shows file:///android_asset/index.html and offers this
 * object to it as window.Android.
 */
public class WebEngine {
   /**
    * Static, so MainActivity and the tests can reach it; each new WebEngine replaces it.
    */
   public static WebView webView;

   public SpeechRecognition speechRecognition;

   /**
    * Must run on the main thread: the WebView and the SpeechRecognition are created here.
    */
   public WebEngine( Activity activity ) {
      webView = new WebView( activity );
      webView.getSettings().setJavaScriptEnabled( true );
      this.speechRecognition = new SpeechRecognition( activity , null );
      // Added before loadUrl, because an interface only reaches pages loaded after it is added.
      webView.addJavascriptInterface( this , "Android" );
      webView.loadUrl( "file:///android_asset/index.html" );
   }

   /**
    * The page calls these methods on a WebView thread, not the main thread.
    */
   @JavascriptInterface
   public void startVoiceRecognition() {
      this.speechRecognition.startVoiceRecognition();
   }

   @JavascriptInterface
   public void stopVoiceRecognition() {
      this.speechRecognition.stopVoiceRecognition();
   }
}

package com.quavonex.app;

import android.app.Activity;
import android.os.Bundle;

import com.quavonex.app.Engine.WebEngine;

/**
 * The launcher: shows the page of a new WebEngine.
 */
public class MainActivity extends Activity {
   private WebEngine webEngine;

   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      this.webEngine = new WebEngine( this );
      // This is read only after the WebEngine constructor has created the WebView.
      this.setContentView( WebEngine.webView );
   }

   @Override
   protected void onDestroy() {
      // The recognizer is released before the activity finishes being destroyed.
      this.webEngine.speechRecognition.destroyVoiceRecognition();
      super.onDestroy();
   }

   /**
    * SpeechRecognition asks for the microphone through this activity, so the answer is handed on.
    */
   @Override
   public void onRequestPermissionsResult( int requestCode , String[] permissions , int[] grantResults ) {
      super.onRequestPermissionsResult( requestCode , permissions , grantResults );
      this.webEngine.speechRecognition.onRequestPermissionsResult( requestCode , permissions , grantResults );
   }
}

package com.quavonex.app;

import android.app.Activity;
import android.os.Bundle;

import com.quavonex.app.Engine.WebEngine;

/**
 * The launcher: shows the page of a new WebEngine.
 */
public class MainActivity extends Activity {
   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      new WebEngine( this );
      this.setContentView( WebEngine.webView );
   }
}

package com.quavonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.quavonex.app.Engine.WebEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {
   private MainActivity activity;
   private WebEngine bridge;

   @Before
   public void setUp() {
      this.activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
      this.bridge = ( WebEngine ) shadowOf( WebEngine.webView ).getJavascriptInterface( "Android" );
   }

   private static ShadowSpeechRecognizer recognizer() {
      shadowOf( Looper.getMainLooper() ).idle();
      return shadowOf( ShadowSpeechRecognizer.getLatestSpeechRecognizer() );
   }

   private static String lastJavascript() {
      return shadowOf( WebEngine.webView ).getLastEvaluatedJavascript();
   }

   @Test
   public void startShowsThePageWithTheBridge() throws Exception {
      assertSame( WebEngine.webView , shadowOf( this.activity ).getContentView() );
      assertEquals( "file:///android_asset/index.html" , shadowOf( WebEngine.webView ).getLastLoadedUrl() );
      this.activity.getAssets().open( "index.html" ).close();
      assertNotNull( this.bridge );
   }

   @Test
   public void recognizerEventsReachThePage() {
      ShadowSpeechRecognizer recognizer = recognizer();
      recognizer.triggerOnReadyForSpeech( new Bundle() );
      assertEquals( "window.Android.voiceCallbacks.onStart()" , lastJavascript() );
      recognizer.triggerOnEndOfSpeech();
      assertEquals( "window.Android.voiceCallbacks.onEnd()" , lastJavascript() );

      Bundle results = new Bundle();
      results.putStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION , new ArrayList<>( Arrays.asList( "say \"hi\"" , "stay high" ) ) );
      recognizer.triggerOnResults( results );
      String sent = "window.Android.voiceCallbacks.onResult(\"say \\\"hi\\\"\")";
      assertEquals( sent , lastJavascript() );
      results.putStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION , new ArrayList<>() );
      recognizer.triggerOnResults( results );
      assertEquals( sent , lastJavascript() );

      recognizer.triggerOnError( SpeechRecognizer.ERROR_NO_MATCH );
      assertEquals( "window.Android.voiceCallbacks.onError()" , lastJavascript() );
   }
}

/*
 * Drives MainActivity under Robolectric and checks, through shadows, what the page and the voice
 * bridge do. setUp creates the activity and pulls the object registered as window.Android out of
 * the shadow WebView, so each test calls the same bridge the page would use. Recognizer events are
 * fired on the latest shadow SpeechRecognizer, and their effect is read back as the last
 * JavaScript evaluated in the static WebView. Permissions, toasts and log lines are observed
 * through the shadow application, activity, toast and log records.
 */
package com.quavonex.app;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.quavonex.app.Engine.WebEngine;
import com.quavonex.app.Tools.SpeechRecognition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {
   private MainActivity activity;
   private WebEngine bridge;

   @Before
   public void setUp() {
      this.activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
      // WebEngine.webView is static, so this reads the view built in onCreate; the cast works
      // because the engine registers itself as the interface.
      this.bridge = ( WebEngine ) shadowOf( WebEngine.webView ).getJavascriptInterface( "Android" );
   }

   private static ShadowSpeechRecognizer recognizer() {
      // Idling first runs tasks queued on the main looper, so posted work such as a stop has
      // happened before the latest recognizer is read.
      shadowOf( Looper.getMainLooper() ).idle();
      return shadowOf( ShadowSpeechRecognizer.getLatestSpeechRecognizer() );
   }

   private static String lastJavascript() {
      return shadowOf( WebEngine.webView ).getLastEvaluatedJavascript();
   }

   private void grantMicrophone() {
      shadowOf( this.activity.getApplication() ).grantPermissions( RECORD_AUDIO );
   }

   @Test
   public void startShowsThePageWithTheBridge() throws Exception {
      assertSame( WebEngine.webView , shadowOf( this.activity ).getContentView() );
      assertEquals( "file:///android_asset/index.html" , shadowOf( WebEngine.webView ).getLastLoadedUrl() );
      // open throws when index.html is not among the assets, which fails the test.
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
      // Only the first alternative is expected, with its quotes escaped inside the JavaScript
      // string argument.
      results.putStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION , new ArrayList<>( Arrays.asList( "say \"hi\"" , "stay high" ) ) );
      recognizer.triggerOnResults( results );
      String sent = "window.Android.voiceCallbacks.onResult(\"say \\\"hi\\\"\")";
      assertEquals( sent , lastJavascript() );
      // An empty result list sends nothing, so the last script is still the earlier onResult call.
      results.putStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION , new ArrayList<>() );
      recognizer.triggerOnResults( results );
      assertEquals( sent , lastJavascript() );

      recognizer.triggerOnError( SpeechRecognizer.ERROR_NO_MATCH );
      assertEquals( "window.Android.voiceCallbacks.onError()" , lastJavascript() );
   }

   @Test
   public void startListensInTheGivenOrDeviceLocale() {
      this.grantMicrophone();
      this.bridge.startVoiceRecognition();
      Intent intent = recognizer().getLastRecognizerIntent();
      assertEquals( RecognizerIntent.ACTION_RECOGNIZE_SPEECH , intent.getAction() );
      assertEquals( RecognizerIntent.LANGUAGE_MODEL_FREE_FORM , intent.getStringExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL ) );
      // WebEngine builds its SpeechRecognition with a null locale, so the device default's
      // language tag is expected.
      assertEquals( Locale.getDefault().toLanguageTag() , intent.getStringExtra( RecognizerIntent.EXTRA_LANGUAGE ) );

      new SpeechRecognition( this.activity , Locale.FRANCE ).startVoiceRecognition();
      // A separate instance given Locale.FRANCE sends its own tag, fr-FR.
      assertEquals( "fr-FR" , recognizer().getLastRecognizerIntent().getStringExtra( RecognizerIntent.EXTRA_LANGUAGE ) );
   }

   @Test
   public void startWithoutPermissionAsksForIt() {
      // No permission is granted in this test, so start must request RECORD_AUDIO with code 200
      // instead of listening, and show no toast while no rationale is due.
      this.bridge.startVoiceRecognition();
      PermissionsRequest request = shadowOf( this.activity ).getLastRequestedPermission();
      assertEquals( 200 , request.requestCode );
      assertArrayEquals( new String[]{ RECORD_AUDIO } , request.requestedPermissions );
      assertNull( recognizer().getLastRecognizerIntent() );
      assertEquals( 0 , ShadowToast.shownToastCount() );

      // Once a rationale should be shown, a further start shows the explanation toast.
      shadowOf( this.activity.getPackageManager() ).setShouldShowRequestPermissionRationale( RECORD_AUDIO , true );
      this.bridge.startVoiceRecognition();
      assertTrue( ShadowToast.showedToast( "Microphone access is required for voice recognition." ) );
   }

   @Test
   public void permissionAnswerIsHandedOn() {
      String[] permissions = { RECORD_AUDIO };
      this.activity.onRequestPermissionsResult( 200 , permissions , new int[]{ PackageManager.PERMISSION_DENIED } );
      // An empty grant array counts as a denial too, hence two toasts.
      this.activity.onRequestPermissionsResult( 200 , permissions , new int[0] );
      assertEquals( 2 , ShadowToast.shownToastCount() );
      assertTrue( ShadowToast.showedToast( "Microphone permission denied" ) );
      assertNull( recognizer().getLastRecognizerIntent() );

      // The grant is recorded first, so the microphone is allowed when a granted answer starts
      // listening.
      this.grantMicrophone();
      this.activity.onRequestPermissionsResult( 200 , permissions , new int[]{ PackageManager.PERMISSION_GRANTED } );
      assertNotNull( recognizer().getLastRecognizerIntent() );
   }

   @Test
   public void stopStopsTheRecognizerOnTheMainLooper() {
      this.bridge.stopVoiceRecognition();
      // stopVoiceRecognition only posts its work, so the log line appears after the main looper is
      // idled.
      assertFalse( stopLogged() );
      shadowOf( Looper.getMainLooper() ).idle();
      assertTrue( stopLogged() );
   }

   private static boolean stopLogged() {
      // Matches the exact message logged under tag Voice.
      return ShadowLog.getLogsForTag( "Voice" ).stream().anyMatch( log -> "Voice stoped".equals( log.msg ) );
   }
}

/*
 * Wraps Android's SpeechRecognizer so a web page can use voice input. The constructor creates one
 * recognizer and one free-form recognition intent for the given locale. startVoiceRecognition
 * checks the RECORD_AUDIO permission, asking for it if needed, or posts startListening to the main
 * looper. The static listener reports each stage to the page by evaluating JavaScript on
 * WebEngine.webView, calling window.Android.voiceCallbacks.onStart, onEnd, onError or onResult.
 * Start, stop and destroy all act on that one recognizer, and destroy has to come last because a
 * destroyed recognizer cannot be used again.
 */
package com.quavonex.app.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quavonex.app.Engine.WebEngine;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechRecognition extends AppCompatActivity {
   /**
    * Sent with requestPermissions and matched in onRequestPermissionsResult; it only needs to
    * differ from other permission request codes of the same activity.
    */
   private static final int PERMISSION_REQUEST_CODE = 200;
   private SpeechRecognizer speechRecognizer;
   private Intent speechRecognizerIntent;
   private String TAG = "SpeechRecognition";

   /**
    * Host activity, used as the context for the recognizer, the toasts and the permission checks.
    */
   private Activity activity;

   /**
    * Builds the recognizer at once, so the object should be constructed on the main thread, where
    * createSpeechRecognizer has to be called.
    */
   public SpeechRecognition( Activity activity , Locale language ) {
      this.activity = activity;
      this.initSpeechRecognition( language );
   }

   /**
    * The toast appears only when the system reports that a rationale should be shown, but the
    * permission request is sent every time; its answer arrives under PERMISSION_REQUEST_CODE.
    */
   private void requestMicrophonePermission() {
      if ( ActivityCompat.shouldShowRequestPermissionRationale( this.activity , android.Manifest.permission.RECORD_AUDIO ) ) {
         Toast.makeText( this.activity , "Microphone access is required for voice recognition." , Toast.LENGTH_SHORT ).show();
      }
      ActivityCompat.requestPermissions( this.activity , new String[]{ android.Manifest.permission.RECORD_AUDIO } , PERMISSION_REQUEST_CODE );
   }

   private boolean hasMicrophone(Context context) {
      PackageManager packageManager = context.getPackageManager();
      if ( packageManager.hasSystemFeature( PackageManager.FEATURE_MICROPHONE ) ) {
      }
      return true;
   }


   /**
    * Being static, the listener keeps no reference to the outer object and reaches the page only
    * through the static WebEngine.webView; each script runs with a null result callback, so its
    * return value is ignored.
    */
   private static class VoiceRecognitionListener implements RecognitionListener {
      @Override
      public void onReadyForSpeech( Bundle bundle ) {
         String callback = "window.Android.voiceCallbacks.onStart()";
         WebEngine.webView.evaluateJavascript(callback , null );
      }

      @Override
      public void onBeginningOfSpeech() {
      }

      @Override
      public void onRmsChanged( float v ) {
      }

      @Override
      public void onBufferReceived( byte[] bytes ) {

      }

      @Override
      public void onEndOfSpeech() {
         String callback = "window.Android.voiceCallbacks.onEnd()";
         WebEngine.webView.evaluateJavascript( callback , null );
      }

      /**
       * Each known error code gets a readable log line and any other code is logged by its number;
       * the page then gets onError() with no argument, so it cannot tell errors apart.
       */
      @Override
      public void onError( int error ) {

         switch ( error ) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
               Log.d( "Voice" , "Network operation timed out." );
               break;
            case SpeechRecognizer.ERROR_NETWORK:
               Log.d( "Voice" , "Network-related error." );
               break;
            case SpeechRecognizer.ERROR_AUDIO:
               Log.d( "Voice" ,  "Audio recording error." );
               break;
            case SpeechRecognizer.ERROR_SERVER:
               Log.d( "Voice" , "Server has an error." );
               break;
            case SpeechRecognizer.ERROR_CLIENT:
               Log.d( "Voice" , "Client-side error." );
               break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
               Log.d( "Voice" , "No speech input detected." );
               break;
            case SpeechRecognizer.ERROR_NO_MATCH:
               Log.d( "Voice" , "No recognition result matched." );
               break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
               Log.d( "Voice" , "RecognitionService busy." );
               break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
               Log.d( "Voice" , "Insufficient permissions." );
               break;
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
               Log.d( "Voice" , "Too many recognition requests." );
               break;
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
               Log.d( "Voice" , "Language not supported." );
               break;
            default:
               Log.d( "Voice" , "Unknown recognition error: " + error );
               break;
         }

         String callback = "window.Android.voiceCallbacks.onError()";
         WebEngine.webView.evaluateJavascript( callback , null );
      }

      @Override
      public void onResults( Bundle bundle ) {

         Log.d( "Voice","onResultsCallback" );
         ArrayList<String> recognizedTexts = bundle.getStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION );
         if ( recognizedTexts != null && !recognizedTexts.isEmpty() ) {
            // The first entry is the top candidate, and any others are dropped. JSONObject.quote
            // makes the text a valid JavaScript string literal, so He said "hi" becomes "He said
            // \"hi\"" and cannot break the script.
            String textResult = recognizedTexts.get( 0 );

            //Send result to webview
            String callback = "window.Android.voiceCallbacks.onResult(" + JSONObject.quote( textResult ) + ")";
            WebEngine.webView.evaluateJavascript( callback , null );
         }
      }

      @Override
      public void onPartialResults( Bundle bundle ) {

      }

      @Override
      public void onEvent( int i , Bundle bundle ) {

      }
   }

   @Override
   public void onRequestPermissionsResult( int requestCode , @NonNull String[] permissions , @NonNull int[] grantResults ) {
      super.onRequestPermissionsResult( requestCode , permissions , grantResults );

      // An empty grantResults array, as from a cancelled request, counts as denied; when access is
      // granted, the start flow runs again and now finds the permission held.
      if ( requestCode == PERMISSION_REQUEST_CODE ) {
         if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

            this.startVoiceRecognition();
         } else {
            Toast.makeText( this.activity , "Microphone permission denied" , Toast.LENGTH_SHORT ).show();
         }
      }
   }



   /**
    * The call is posted to the main looper because recognizer methods have to run on the main
    * thread, so this can be called from any thread; if no recognizer exists, nothing happens.
    */
   public void stopVoiceRecognition() {
      try {
         if ( this.speechRecognizer != null ) {
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post( () -> {
               this.speechRecognizer.stopListening();
               Log.d( "Voice" , "Voice stoped" );
            } );
         }
      } catch ( Exception e ) {
         Log.d( "Vocie" , e.getMessage() );
      }
   }

   /**
    * Releases the recognizer and its service binding; call it once, from the main thread, when the
    * activity that owns this object is destroyed.
    */
   public void destroyVoiceRecognition() {
      this.speechRecognizer.destroy();
   }

   public void startVoiceRecognition() {

      if ( !this.hasMicrophone( this.activity ) ) {
         Toast.makeText( this.activity , "No microphone found" , Toast.LENGTH_SHORT ).show();
         return;
      }

      try {
         // Runtime permissions exist only from API 23 (M); on older versions the permission is
         // granted at install, so listening starts directly.
         if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if ( ContextCompat.checkSelfPermission( this.activity , android.Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED ) {
               Log.d( TAG , "startVoiceRecognition: Requesting permission" );
               // Nothing starts here; listening starts later from onRequestPermissionsResult if
               // the user grants access.
               this.requestMicrophonePermission();
            } else {

               Log.d( TAG , "startVoiceRecognition: Starting voice recognition" );
               Handler handler = new Handler( Looper.getMainLooper() );
               // Because it is posted, listening begins after this method returns, and an
               // exception thrown by startListening is not caught by this try block.
               handler.post( () -> this.speechRecognizer.startListening( this.speechRecognizerIntent ) );
            }
         } else {

            Log.d( TAG , "startVoiceRecognition: Starting voice recognition from else" );
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post( () -> this.speechRecognizer.startListening( this.speechRecognizerIntent ) );
         }
      Log.d( TAG , "startVoiceRecognition: only want to say that unction finished" );
      } catch ( Exception e ) {
         Log.d( TAG , "VoiceRecognition error: " + e.getMessage() );
      }
   }

   private void initSpeechRecognition( Locale language ) {

      // A null locale falls back to the device default, so the language extra is always set.
      if( language == null ) {
         language = Locale.getDefault();
      }

      this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer( this.activity );
      this.speechRecognizer.setRecognitionListener( new VoiceRecognitionListener() );

      this.speechRecognizerIntent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
      // The free-form model suits dictation, as opposed to the web-search model.
      this.speechRecognizerIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL , RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
      // toLanguageTag gives the BCP 47 form the recognizer expects, for example Locale.US becomes
      // "en-US".
      this.speechRecognizerIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE, language.toLanguageTag() );


      this.speechRecognizer.stopListening();
   }
}

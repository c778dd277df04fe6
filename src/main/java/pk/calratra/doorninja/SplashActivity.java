/*
 * Launch screen that blocks use on rooted devices and otherwise routes to the login or main
 * screen. When root is detected, it shows a non-cancellable dialog that offers to dial the stored
 * contact number or close. Otherwise, a handler created in onCreate runs the routing runnable 500
 * ms after each resume, and pausing cancels it. With an empty token it opens login, and with no
 * network it opens the main screen unrefreshed. Otherwise it sends a heartbeat request whose
 * callback syncs the server time, stores the heartbeat data and picks the next screen.
 */
package pk.calratra.doorninja;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.stericson.RootShell.RootShell;

import java.util.Date;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class SplashActivity extends BaseActivity {

    /**
     * Stays null on rooted devices, which stops onResume and onPause from scheduling or cancelling
     * the routing step.
     */
    private Handler mHandler;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // If isActivityRunning reports false when the delay ends, the screen just finishes.
            if(isActivityRunning()){
                if ( UserPreference.getInstance( getApplication() ).getToken().equals( "" ) ) {
                    moveToLoginScreen();
                } else {
                    if(Util.isNetworkConnected( getActivity() )){
                        requestHeartbeat();
                    } else {
                        moveToMainScreen( false );
                    }
                }
            }else{
                finish();
            }
        }

    };
    /**
     * finish() closes the splash after the next screen starts, so going back does not return to
     * it.
     */
    private void moveToLoginScreen(){
        startActivity( new Intent( getActivity(), LoginActivity.class ) );
        finish();
    }

    /**
     * Without a fresh heartbeat, all non-admin keys are deleted from the local repository first.
     * The extra tells the main screen whether the heartbeat was refreshed.
     */
    private void moveToMainScreen( boolean isHeartbeatRefreshed ){
        if ( !isHeartbeatRefreshed ) {
            DoorKeyRepository doorKeyRepository = new DoorKeyRepository( getAppCxt() );
            doorKeyRepository.deleteAllNonAdminKeys();
        }
        Intent intent = new Intent( getActivity(), MainActivity.class );
        intent.putExtra( "isHeartbeatRefreshed", isHeartbeatRefreshed );
        startActivity( intent );
        finish();
    }

    /**
     * Sends the handled-notifications value from LoginActivity with the request. The callback
     * built here also takes the start time for the drift calculation.
     */
    private void requestHeartbeat(){
        HashMap<String, String> params = new HashMap<>();
        params.put( "gcmNotificationsHandled", LoginActivity.getGcmNotificationsHandled( getApp() ) );
        Call<LoginBO> call = WebService.getInstance().getApiInstance().getHeartbeat( params );
        call.enqueue( getCallback() );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_splash );
        // Either root check on its own is enough to show the blocking dialog instead of
        // continuing.
        if ( RootUtil.isDeviceRooted() || RootShell.isRootAvailable() ) {
            Activity activity = getActivity();
            String contactNo = new AppSettingRepository( activity.getApplication())
                    .getAppSettingsValue( "contactUs" );
            SpannableString spannableString = new SpannableString(activity.getString(R.string.rooted_phone_msg, contactNo));
            // Turns the phone number in the message into a tappable link.
            Linkify.addLinks(spannableString, Linkify.PHONE_NUMBERS);
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.rooted_phone_title)
                    .setMessage(spannableString)
                    .setPositiveButton(R.string.call, null)
                    .setNegativeButton(R.string.close_application, (dialog, which) -> finish())
                    .setCancelable(false)
                    .create();
            // The call button is wired after showing so that pressing it keeps the dialog open
            alertDialog.setOnShowListener(dialog -> {
                Button button = alertDialog.getButton( DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(v -> {
                    try {
                        // Inside the try: before any login no contactUs is stored, the number is
                        // null and Uri.fromParts throws.
                        Intent callIntent = new Intent( Intent.ACTION_DIAL,
                                Uri.fromParts("tel", contactNo, null ) );
                        if(callIntent.resolveActivity( activity.getPackageManager() ) != null) {
                            activity.startActivity(callIntent);
                        }
                    }catch( Exception e ){
                        /*Do nothing*/
                    }
                });
            });
            alertDialog.show();
        } else {
            // bindProcessToNetwork(null) clears any process network binding so traffic uses the
            // default network. The call exists from Android M onward, which is why it is
            // version-guarded.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                final ConnectivityManager
                        connectivityManager = ( (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE ) );
                connectivityManager.bindProcessToNetwork( null );
            }
            Util.getAppCxt( getActivity() ).registerBrToSync();
            mHandler = new Handler();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scheduled on every resume, so coming back to the screen restarts the 500 ms wait.
        if ( mHandler != null ) mHandler.postDelayed( runnable, 500L );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any pending routing step so nothing navigates while the screen is paused.
        if ( mHandler != null ) mHandler.removeCallbacks( runnable );

    }

    public retrofit2.Callback<LoginBO> getCallback() {

        // Taken when the callback is built, which is just before enqueue in requestHeartbeat.
        final long restCallStartTime = new Date().getTime();

        return new retrofit2.Callback<LoginBO>() {
            @Override
            public void onResponse( Call<LoginBO> call, Response<LoginBO> response ) {
                if(isActivityRunning()){
                    boolean isHeartbeatRefreshed = false;
                    // A missing body or response, or an unsuccessful status, falls through to the
                    // main screen unrefreshed.
                    if ( response.body() != null && response.body().response != null && response.isSuccessful() ) {
                        LoginResponse loginResponse = response.body().response;
                        // Code "11" syncs the time and stores the heartbeat data, and code "51"
                        // goes back to login without opening the main screen. Any other code opens
                        // the main screen unrefreshed.
                        if ( loginResponse.code.equals( "11" ) ) {
                            try{
                                // Server time is in seconds; add half the round trip
                                final long restCallEndTime = new Date().getTime();
                                // Example: a 300 ms round trip gives a drift of 150 ms, so a
                                // serverTime of "1000" becomes 1,000,150 ms.
                                long restCallDrift = ( restCallEndTime - restCallStartTime )/2;
                                long serverTimeInMs = ( Long.parseLong( loginResponse.serverTime ) * 1000 ) + restCallDrift;
                                TimeManager.getInstance().updateServerTime( serverTimeInMs );
                            }catch ( NumberFormatException e){
                                // A non-numeric serverTime is reported and the time sync is
                                // skipped. The heartbeat data is still stored and the screen
                                // counts as refreshed.
                                Crashlytics.logException( new Exception( "ServerTime time " + loginResponse.serverTime,e ) );
                            }
                            LoginActivity.retrieveHeartbeatData( getApp(), loginResponse );
                            isHeartbeatRefreshed = true;
                        } else if ( loginResponse.code.equals( "51" ) ){
                            moveToLoginScreen();
                            return;
                        }
                    }
                    moveToMainScreen(isHeartbeatRefreshed);
                } else {
                    finish();
                }
            }

            @Override
            public void onFailure( Call<LoginBO> call, Throwable t ) {
                // A failed request takes the same path as having no connection, while the screen
                // still runs.
                if (isActivityRunning()) {
                    moveToMainScreen(false);
                } else {
                    finish();
                }
            }
        };
    }

    /**
     * Offers to retry the heartbeat request or close the screen; if the activity is no longer
     * running, it finishes instead.
     */
    private void showAlert(){
        if(isActivityRunning()){
            Util.getAlertBuilder( getActivity() )
                    .setMessage( R.string.unable_to_connect_server )
                    .setCancelable( false )
                    .setPositiveButton( R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            requestHeartbeat();
                        }
                    } )
                    .setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            finish();
                        }
                    } ).show();
        }else{
            finish();
        }
    }
}

/*
 * Handles each delivered push message intent on the IntentService worker thread. Unless
 * GcmBroadcastReceiver.skipGcmNotification rejects its session id, a message whose type GcmImpl
 * reports as implemented and that carries no local-notification extra triggers a heartbeat
 * request, sent with the handled-notification count from LoginActivity. The callback built by
 * getCallback then resyncs the server time and passes the reply to
 * LoginActivity.retrieveHeartbeatData.
 */
package pk.calratra.doorninja;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GcmMessageHandler extends IntentService {

	private static final String TAG = "GcmMessageHandler";
	
	private Handler handler;
	private CountDownLatch signal;

	public GcmMessageHandler() {
		super("GcmMessageHandler");
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		String sessionID = intent.getStringExtra(GcmImpl.SESSION_ID);
		if(!GcmBroadcastReceiver.skipGcmNotification(this, sessionID)) {
			String type = intent.getStringExtra(GcmImpl.TYPE);
			if (GcmImpl.isNotificationImplemented(type)) {
				// hasExtra tests only whether the extra is present, so the extra with any value,
				// even "false", marks the message as local and skips the heartbeat.
				boolean isLocalNotification = intent.hasExtra(GcmImpl.NOTIFICATION_IS_LOCAL);
				if (!isLocalNotification) {
					HashMap<String, String> queryParam = new HashMap<String, String>();
					queryParam.put("gcmNotificationsHandled",
							LoginActivity.getGcmNotificationsHandled(getApp()));
					// The request is enqueued asynchronously, so its result reaches the callback
					// after this method has returned.
					WebService.getInstance().getApiInstance()
							.getHeartbeat(queryParam).enqueue(getCallback());
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	private App getApp() {
		return (App) getApplication();
	}
	/**
	 * The start time is taken when the callback is built, just before enqueue, so the elapsed time
	 * measured in onResponse spans the whole round trip.
	 */
	public Callback<LoginBO> getCallback() {
		final long restCallStartTime = new Date().getTime();
		return new CallbackDialog<LoginBO>(null) {
			@Override
			public void onResponse(Call<LoginBO> call, Response<LoginBO> response) {
				super.onResponse(call, response);
				if (response.body() == null || response.body().response == null) {
					return;
				} else if (!response.isSuccessful()) {
					return;
				}
				LoginResponse data = response.body().response;
				if (data.code.equals("11")) {
					try {
						// Server time arrives in seconds. It is scaled to milliseconds and shifted
						// by half the round trip: serverTime "1000" with a 400 ms round trip gives
						// 1,000,000 + 200 = 1,000,200 ms. A non-numeric value is logged, and the
						// heartbeat data is still processed.
						TimeManager.getInstance().updateServerTime(Long.parseLong(data.serverTime) * 1000 + (new Date().getTime() - restCallStartTime) / 2);
					} catch (NumberFormatException e) {
						Crashlytics.logException(new Exception("ServerTime time " + data.serverTime, e));
					}
					LoginActivity.retrieveHeartbeatData(GcmMessageHandler.this.getApp(), data);
				}
			}
			@Override
			public void onFailure(Call<LoginBO> call, Throwable t) {
				super.onFailure(call, t);
				if (!call.isCanceled()) {

				}
			}
		};
	}
}

/*
 * Forwards SMS Retriever broadcasts to a listener: the message text on success, or a timeout
 * notice. The listener is held weakly, so once it has been collected, broadcasts are dropped.
 * Status codes other than success and timeout are ignored.
 */
package pk.calratra.doorninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Weak so that the receiver does not keep the listener alive; the reference is checked for
     * null before each use.
     */
    WeakReference<IOnMessageReceived> iOnMessageReceivedWr;

    SmsReceiver(IOnMessageReceived iOnMessageReceived ){
        this.iOnMessageReceivedWr = new WeakReference<>( iOnMessageReceived );
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        // The status extra is read only for the retriever's action; any other action does nothing.
        if(SmsRetriever.SMS_RETRIEVED_ACTION.equals( intent.getAction() )){
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            IOnMessageReceived iOnMessageReceived = null;
            if(iOnMessageReceivedWr != null){
                iOnMessageReceived = iOnMessageReceivedWr.get();
            }
            if(iOnMessageReceived != null){
                switch (status.getStatusCode()){
                    case CommonStatusCodes.SUCCESS:{
                        // On success, the message body comes from the EXTRA_SMS_MESSAGE extra.
                        iOnMessageReceived.onMessageReceived((String)extras.get(SmsRetriever.EXTRA_SMS_MESSAGE));
                        break;
                    }
                    case CommonStatusCodes.TIMEOUT:{
                        iOnMessageReceived.onTimeOut();
                        break;
                    }
                }
            }
        }
    }

    /**
     * The two callbacks onReceive makes, one for each outcome it handles.
     */
    public interface IOnMessageReceived {
        void onMessageReceived( String smsContent);
        void onTimeOut();
    }
}

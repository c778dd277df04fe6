/*
 * Lets the user scan a QR code with the ZXing IntentIntegrator and opens AddKeyActivity with the
 * scanned text as its DeviceID. Tapping llAddKey starts the scanner, and its answer returns
 * through onActivityResult. There, results that did not come from the scanner go to the
 * superclass, and a toast is shown when nothing was read. Otherwise the key screen opens and this
 * one finishes.
 */
package pk.calratra.doorninja;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class Test extends BaseActivity  implements View.OnClickListener {
    private IntentIntegrator qrScan;
    private LinearLayout buttonScan;

    private  int screenTitle;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setBackButtonState();
        screenTitle = R.string.Device_Config;
        setTitle(R.string.Device_Config);

        //initializing scan object

        buttonScan = findViewById(R.id.llAddKey);
        // Bound to this activity, so the scanner's result is delivered to this activity's
        // onActivityResult.
        qrScan = new IntentIntegrator(this);
        //attaching onclick listener
        buttonScan.setOnClickListener(this);

    }

    //Method for opening the AddKeyActivity
    public void openAddKeyActivity(final String deviceId) {

        final Intent intent = new Intent(getActivity(), AddKeyActivity.class);
        intent.putExtra("DeviceID", deviceId);
        Test.this.startActivity(intent);
        // Removing this screen means that going back from AddKeyActivity does not return to the
        // scanner page.
        finish();

    }

    //Getting the scan results
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returns null when the request code does not belong to the scanner, which sends the
        // result on to super below.
        final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            //if qrcode has nothing in it
            if (result.getContents() == null) {
                // Contents are null when no code was read, such as when the user leaves the
                // scanner without scanning.
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                //if qr contains data
                openAddKeyActivity(result.getContents());
                Toast.makeText(this, result.getContents(), Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(final View v) {
        //initiating the qr code scan
        qrScan.initiateScan();
    }
}

/*
 * A short-lived activity that only runs the system VPN consent flow. prepare either reports that
 * consent is already held or hands back the consent intent. Either way, the result code goes out
 * as a broadcast and the activity finishes.
 */
package com.proxy.ivan;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Asks the user for VPN consent and broadcasts the answer to the manager's permission receiver.
 */
public class IvanActivity extends Activity {

    private static final int REQUEST_VPN = 1;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, IvanActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            // Consent was already given.
            sendResult(RESULT_OK);
        } else {
            startActivityForResult(intent, REQUEST_VPN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN) {
            sendResult(resultCode);
        }
    }

    private void sendResult(int resultCode) {
        // The action string and the "result_code" extra form the contract with the receiver. The
        // code is RESULT_OK when consent was already held; otherwise it is whatever the consent
        // screen returned.
        Intent intent = new Intent("com.proxy.sosdk.req_vpn_permission").putExtra("result_code", resultCode);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }
}

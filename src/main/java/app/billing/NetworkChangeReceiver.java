/*
 * Reacts to connectivity change broadcasts. It shows a toast when NetworkStatus reports status 0.
 * Once the page has loaded, it passes the status and NetworkStatus.lastStatusName to the page's
 * OnNetworkChanged handler as two quoted strings.
 */
package app.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import app.util.NetworkStatus;

import com.peldevan.MainActivity;
import com.peldevan.R;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public MainActivity mainActivity;

    public NetworkChangeReceiver(MainActivity activity){
        mainActivity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The status is read before the action is checked, so it is also logged for other actions.
        int status = NetworkStatus.getStatus(context);

        Log.d("[BRBR] NetworkChangeRcv", "onReceive called");

        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {

            Log.i("[BRBR] NetworkChangeRcv", "intent android.net.conn.CONNECTIVITY_CHANGE intent. status:" + status);

            if(status == 0){
                Toast.makeText(context, context.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
            }

            if(mainActivity != null && mainActivity.mIsWebLoaded){
                String data = NetworkStatus.lastStatusName();
                mainActivity.evaluateScript("AndroidHandler.OnNetworkChanged(\""+status+"\", \""+data+"\")", false);
            }
            else{
                // Reached both when mainActivity is null and when the page has not finished
                // loading. In both cases the change is not passed to the page.
                Log.d("[BRBR] NetworkChangeRcv", "onReceive did nothing because mMainActivity is null");
            }

        }
        else{
            Log.i("[BRBR] NetworkChangeRcv", "onReceive getConnectivityStatusString status:" + status);
        }
    }
}

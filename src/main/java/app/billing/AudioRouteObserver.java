/*
 * Tracks which audio output is in use (speaker, wired headset or Bluetooth SCO), and reports mute
 * changes and phone call state changes to the web page through activity.evaluateScript. The
 * constructor registers a phone state listener, a HeadsetReceiver for plug and becoming-noisy
 * broadcasts, and this object as an observer of system settings. When the plug state changes,
 * HeadsetReceiver picks a route, sets currentStreamType and calls applyStreamType. applyStreamType
 * chooses a threshold slot and schedules volume re-checks. updateCurrentVolume compares the stream
 * volume with that slot's threshold and sends OnMuteChange only when the mute state flips.
 */
package app.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peldevan.MainActivity;

import app.crashreport.CrashReporter;

public class AudioRouteObserver extends ContentObserver {

    /**
     * Both context and activity hold the MainActivity passed to the constructor.
     */
    public Context context;
    public MainActivity activity;

    /**
     * -1 means no route has been applied yet, and updateCurrentVolume does nothing until
     * applyStreamType sets it. muteThresholds holds one mute threshold per slot (slot 1 is Bluetooth
     * SCO); each starts at 1 and drops to 0 once its stream has reached 0.
     */
    public int currentStreamType = -1;
    public int[] muteThresholds = {1, 1};
    /**
     * Index into muteThresholds for the current stream: 1 for Bluetooth SCO and 0 for any other
     * stream. It is -1 until applyStreamType first runs, and while it is -1 updateCurrentVolume
     * returns early.
     */
    public int volumeIndex = -1;
    /**
     * Read only by the phone state listener in this class. When it is true, the end of a call puts
     * the audio mode back to MODE_IN_COMMUNICATION.
     */
    public boolean inCallMode = false;
    /**
     * Mirrors the last call state that the phone state listener received.
     */
    public int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * -1 means unknown, 0 muted and 1 unmuted. Because it starts at -1, the first successful
     * volume check always sends an OnMuteChange call, whichever way it goes.
     */
    public int muteState = -1;
    public AudioManager audioManager;

    public AudioRouteObserver(MainActivity activity) {
        // The Handler given to ContentObserver receives the onChange dispatch. A Handler built
        // with no arguments binds to the calling thread's looper, so the constructor must run on a
        // thread that has one.
        super(new Handler());

        this.activity = activity;
        this.context = activity;

        // audioManager must be assigned before HeadsetReceiver is created, because that
        // constructor calls audioManager at once.
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        HeadsetReceiver headsetReceiver = new HeadsetReceiver();

        // If registering the call listener fails, the error is printed and setup continues with
        // the handler and the receivers.
        try {
            TelephonyManager telephoneManager = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
            telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }catch (Throwable e){
            e.printStackTrace();
        }

        // handler and volumeRunnable must exist before any broadcast arrives, because
        // applyStreamType posts volumeRunnable on handler.
        handler = new Handler();
        volumeRunnable = new Runnable() {
            public void run() {
                updateCurrentVolume();
            }
        };

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
        // state at once. With currentRoute still -1, that first delivery picks the initial route.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        activity.registerReceiver(headsetReceiver, filter);
        // notifyForDescendants is true, so a change to any entry under Settings.System calls
        // onChange, which re-reads the volume.
        activity.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
    }

    /**
     * Static helper that works on an AudioRouteObserver instance. It does nothing until a route
     * has set currentStreamType. For example, after a switch to Bluetooth, currentStreamType is
     * STREAM_BLUETOOTH_SCO, so volumeIndex becomes 1 and muteThresholds[1] is used.
     */
    public static void applyStreamType(AudioRouteObserver that){
        if(that.currentStreamType == -1){
            return;
        }

        if(that.currentStreamType == AudioManager.STREAM_BLUETOOTH_SCO) {
            that.volumeIndex = 1;
        }else{
            that.volumeIndex = 0;
        }

        // The hardware volume keys adjust this stream while the activity is in front.
        that.activity.setVolumeControlStream(that.currentStreamType);

        // The volume is checked now and again after 500 ms and after 2000 ms. Each post is
        // separate, so quick route changes queue further checks and never cancel earlier ones.
        that.updateCurrentVolume();

        that.handler.postDelayed(that.volumeRunnable, 500);

        that.handler.postDelayed(that.volumeRunnable, 2000);
    }


    /**
     * Sends the call state to the page as 0 for idle, 1 for ringing and 2 for off-hook.
     * MyApplication.isAnswering is true for every state except idle.
     */
    public final PhoneStateListener phoneStateListener = new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            com.peldevan.MyApplication.isAnswering = state != TelephonyManager.CALL_STATE_IDLE;
            if(state == TelephonyManager.CALL_STATE_IDLE){
                callState = TelephonyManager.CALL_STATE_IDLE;
                activity.evaluateScript("AndroidHandler.OnPhoneCallStateChanged(0)", false);

                //통화 종료 후 모드 변경
                if(inCallMode){
                    // Failures while reading or setting the mode are swallowed, so the listener
                    // keeps working.
                    try {
                        if(audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        }
                    }catch (Throwable e){ }
                }
            }
            else if(state == TelephonyManager.CALL_STATE_RINGING){
                callState = TelephonyManager.CALL_STATE_RINGING;
                activity.evaluateScript("AndroidHandler.OnPhoneCallStateChanged(1)", false);
            }
            else if(state == TelephonyManager.CALL_STATE_OFFHOOK){
                callState = TelephonyManager.CALL_STATE_OFFHOOK;
                activity.evaluateScript("AndroidHandler.OnPhoneCallStateChanged(2)", false);
            }
        }
    };

    /**
     * Reads the current stream's volume and sends a mute or unmute event when the state changes.
     * Each slot's threshold starts at 1 and drops to 0 for good once the stream reads 0. Example:
     * a volume of 1 at first counts as muted (1 <= 1); after the stream has read 0 the threshold
     * is 0, and a volume of 1 then counts as unmuted (1 > 0).
     */
    public final void updateCurrentVolume(){
        String funcName = "";
        // The fields are copied to locals, so one consistent pair is used for the whole check.
        int curStreamType = currentStreamType;
        int volumeIndex = this.volumeIndex;

        if(curStreamType == -1 || volumeIndex == -1){
            return;
        }
        int current = -1;

        try {
            current  = audioManager.getStreamVolume(curStreamType);
        }catch (Throwable e){
            e.printStackTrace();
            CrashReporter.recordException(e);
            // If reading the volume fails, the error is recorded and muteState is left unchanged,
            // so the next successful read can still send an event.
            return;
        }

        Log.d("[BMD] MyAudioManager", "updateCurrentVolume: " + current + " curStreamType=" + curStreamType);

        if(current == 0){
            muteThresholds[volumeIndex] = 0;
        }

        Log.i("[BMD] MyAudioManager", "Volume now "+current);

        //Running JS script.
        if (current <= muteThresholds[volumeIndex]) {
            if(muteState != 0){
                Log.d("[BMD] MyAudioManager", "Set mute");
                Log.d("[BMD] MyAudioManager", "setMute: " + true);
                muteState = 0;
                funcName = "AndroidHandler.OnMuteChange(true)";
            }
        }
        else if(current > muteThresholds[volumeIndex]){
            if(muteState != 1){
                Log.d("[BMD] MyAudioManager", "Set unmute");
                Log.d("[BMD] MyAudioManager", "setMute: " + false);
                muteState = 1;
                funcName = "AndroidHandler.OnMuteChange(false)";
            }
        }

        // funcName stays empty when the mute state did not change, so no script runs.
        if(funcName != null && funcName.isEmpty() == false) {
            activity.evaluateScript(funcName, false);
        }

    }

    /**
     * Inner class, so it uses the outer audioManager and writes the outer currentStreamType.
     */
    public class HeadsetReceiver extends BroadcastReceiver {

        public boolean bluetoothSupported = false;
        public boolean bluetoothConnected = false;
        public boolean headsetPlugged = false;
        /**
         * -1 until the first plug broadcast picks a route. Otherwise it is one of the ROUTE_
         * constants.
         */
        public int currentRoute = -1;

        final static int ROUTE_SPEAKER = 0;
        final static int ROUTE_HEADSET = 1;
        final static int ROUTE_BLUETOOTH = 2;

        public HeadsetReceiver(){

            // Only logged in this class. It does not affect which route is picked.
            bluetoothSupported = audioManager.isBluetoothScoAvailableOffCall();
            Log.d("[BMD] MyAudioManager", "Device Bluetooth Support = " + bluetoothSupported);

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean needResolve = false;

            // A becoming-noisy broadcast is only logged. needResolve stays false, so the route
            // does not change.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.d("[BMD] MyAudioManager", "ACTION_AUDIO_BECOMING_NOISY");
            }
            else if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // A missing state extra defaults to 0 and counts as an unplug. Values other than 0
                // and 1 change nothing.
                int state = intent.getIntExtra("state", 0);
                switch (state) {
                    case 0:
                        Log.d("[BMD] MyAudioManager", "headset unplug");
                        // A repeated broadcast with the same plug state does not trigger
                        // re-resolution; the first one picks a route when none is set yet.
                        if(headsetPlugged || currentRoute == -1) {
                            needResolve = true;
                            headsetPlugged = false;
                        }
                        break;
                    case 1:
                        Log.d("[BMD] MyAudioManager", "headset plug");
                        if(headsetPlugged == false) {
                            needResolve = true;
                            headsetPlugged = true;
                        }
                        break;
                }
            }

            if ( needResolve ) {

                // Kept so that the stream and SCO are reconfigured only when the chosen route
                // differs from the previous one.
                int previousRoute = currentRoute;

                // Bluetooth counts as connected while a Bluetooth SCO headset is among the outputs.
                bluetoothConnected = false;
                for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) bluetoothConnected = true;
                }

                // Priority is headset, then Bluetooth, then speaker. For example, a plugged
                // headset with a Bluetooth SCO output present still gives ROUTE_HEADSET.
                if(headsetPlugged){
                    currentRoute = ROUTE_HEADSET;
                }
                else if(bluetoothConnected){
                    currentRoute = ROUTE_BLUETOOTH;
                }
                else{
                    currentRoute = ROUTE_SPEAKER;
                }

                try {
                    // Outputs that do not belong to the new route are turned off first. The
                    // headset route turns off both speakerphone and SCO.
                    if(currentRoute == ROUTE_SPEAKER) {
                        if(audioManager.isBluetoothScoOn()) {
                            Log.d("[BMD] MyAudioManager", "setBluetoothScoOn(false)");
                            audioManager.setBluetoothScoOn(false);
                        }
                    }
                    else if(currentRoute == ROUTE_BLUETOOTH){
                        if(audioManager.isSpeakerphoneOn()) {
                            Log.d("[BMD] MyAudioManager", "setSpeakerphoneOn(false)");
                            audioManager.setSpeakerphoneOn(false);
                        }
                    }
                    else{
                        if(audioManager.isSpeakerphoneOn()) {
                            Log.d("[BMD] MyAudioManager", "setSpeakerphoneOn(false)");
                            audioManager.setSpeakerphoneOn(false);
                        }

                        if(audioManager.isBluetoothScoOn()) {
                            Log.d("[BMD] MyAudioManager", "setBluetoothScoOn(false)");
                            audioManager.setBluetoothScoOn(false);
                        }
                    }

                    // Only a real route change switches SCO on or off and reapplies the stream.
                    // Speaker and headset both use STREAM_VOICE_CALL, so they share threshold slot
                    // 0.
                    if(previousRoute != currentRoute) {
                        //라우트가 바뀌면 해당 라우트에 맞게 볼륨 설정해줌.
                        if (currentRoute == ROUTE_SPEAKER) {
                            Log.d("[BMD] MyAudioManager", "Change current route to SPEAKER");
                            audioManager.stopBluetoothSco();
                            currentStreamType = AudioManager.STREAM_VOICE_CALL;
                            audioManager.setSpeakerphoneOn(true);
                            applyStreamType(AudioRouteObserver.this);
                        }
                        else if (currentRoute == ROUTE_BLUETOOTH) {
                            Log.d("[BMD] MyAudioManager", "Change current route to BLUETOOTH");
                            audioManager.startBluetoothSco();
                            audioManager.setBluetoothScoOn(true);
                            currentStreamType = AudioManager.STREAM_BLUETOOTH_SCO;
                            applyStreamType(AudioRouteObserver.this);
                        }
                        else {
                            Log.d("[BMD] MyAudioManager", "Change current route to HEADSET");
                            audioManager.stopBluetoothSco();
                            currentStreamType = AudioManager.STREAM_VOICE_CALL;
                            applyStreamType(AudioRouteObserver.this);
                        }
                    }

                    // Afterwards the chosen output is switched on again if it is off, even when
                    // the route did not change.
                    if(currentRoute == ROUTE_SPEAKER) {
                        if(audioManager.isSpeakerphoneOn() == false) {
                            Log.d("[BMD] MyAudioManager", "setSpeakerphoneOn(true)");
                            audioManager.setSpeakerphoneOn(true);
                        }
                    }
                    else if(currentRoute == ROUTE_BLUETOOTH){
                        if(audioManager.isBluetoothScoOn() == false) {
                            Log.d("[BMD] MyAudioManager", "setBluetoothScoOn(true)");
                            audioManager.setBluetoothScoOn(true);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Both are set in the constructor and used by applyStreamType to schedule the delayed volume
     * checks.
     */
    public Handler handler;
    public Runnable volumeRunnable;

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        updateCurrentVolume();
    }
}

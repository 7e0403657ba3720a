/*
 * Tests how the app reacts to headset plug broadcasts, voice-call volume changes and phone call
 * state. plug sends the headset broadcast with a state value and then idles. volume sets the
 * voice-call stream and notifies a settings URI, so the app can reread it. The tests then check
 * the speakerphone or Bluetooth SCO route, the activity's volume control stream, and the
 * OnMuteChange and OnPhoneCallStateChanged scripts sent to the page.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioRouteObserverTest extends MediaTestBase {

    private void plug(int state) {
        // State 1 means plugged and 0 means unplugged; the idle runs the receiver before the test
        // asserts.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle();
    }

    private void volume(AudioManager am, int v) {
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, v, 0);
        // Setting the stream volume raises no change event here, so the change notification on
        // this settings path is what makes the app look at the new volume.
        activity.getContentResolver().notifyChange(
                Settings.System.CONTENT_URI.buildUpon().appendPath("volume_voice_speaker").build(), null);
        idle();
    }

    @Test
    public void headsetPlugAndUnplugSwitchTheRoute() {
        AudioManager am = activity.getSystemService(AudioManager.class);
        am.setSpeakerphoneOn(true);
        plug(1);
        // Plugging in turns the speaker off and moves both the activity's volume stream and the
        // web helper's stream type to voice call.
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.mWebHelper.currentStreamType);

        plug(0);
        assertTrue(am.isSpeakerphoneOn());
        am.setSpeakerphoneOn(false);
        // A repeated unplug must not turn the speaker back on after the test switched it off.
        plug(0);   // same state again: nothing to resolve
        assertFalse(am.isSpeakerphoneOn());

        // with a Bluetooth headset connected, unplugging the wired one picks Bluetooth
        shadowOf(am).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), false);
        // A plug and then an unplug give a real state change while the Bluetooth device is
        // present.
        plug(1);
        plug(0);
        assertTrue(am.isBluetoothScoOn());
        assertEquals(AudioManager.STREAM_BLUETOOTH_SCO, activity.getVolumeControlStream());
    }

    @Test
    public void muteChangeIsSentOnlyWhenTheStateFlips() {
        AudioManager am = activity.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
        plug(1);
        // The first plug at volume 4 reports unmuted, once.
        assertEquals(Arrays.asList("AndroidHandler.OnMuteChange(false)"), scripts);

        // the route's delayed re-read notices a change nobody announced
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        // 600 ms of looper time lets the route's delayed re-read run, and at this point volume 1
        // is reported as muted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("AndroidHandler.OnMuteChange(false)", "AndroidHandler.OnMuteChange(true)"), scripts);

        scripts.clear();
        volume(am, 1);
        // Volume 1 again leaves the mute state as it was, so nothing is sent.
        assertTrue(scripts.isEmpty());
        volume(am, 3);
        volume(am, 2);
        // Volume 3 flips to unmuted; 2 stays unmuted, so only one script appears.
        assertEquals(Arrays.asList("AndroidHandler.OnMuteChange(false)"), scripts);
        volume(am, 0);
        volume(am, 1);   // after reaching 0, volume 1 is no longer muted
        // These are false from volume 3, true from volume 0, and false from volume 1.
        assertEquals(Arrays.asList("AndroidHandler.OnMuteChange(false)", "AndroidHandler.OnMuteChange(true)",
                "AndroidHandler.OnMuteChange(false)"), scripts);
    }

    @Test
    public void withNoHeadsetEverPluggedTheSpeakerRouteReportsMute() {
        AudioManager am = activity.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
        // A sticky unplugged broadcast sent before launch is what the app finds at start, with no
        // plug event ever delivered.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        launch();
        volume(am, 0);
        // With only that state known, volume 0 reports mute once.
        assertEquals(Arrays.asList("AndroidHandler.OnMuteChange(true)"), scripts);
    }

    @Test
    public void phoneCallStateIsSent() {
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        // Ringing, off-hook and idle arrive as 1, 2 and 0, the TelephonyManager constants, in the
        // order they were set.
        assertEquals(Arrays.asList("AndroidHandler.OnPhoneCallStateChanged(1)",
                "AndroidHandler.OnPhoneCallStateChanged(2)", "AndroidHandler.OnPhoneCallStateChanged(0)"), scripts);
    }
}

/*
 * Exposes native Android features to the page loaded in the app's WebView. Each
 * @JavascriptInterface method can be called from JavaScript, and results go back either as return
 * values or through activity.evaluateScript with an AndroidHandler.* expression. Most methods are
 * thin adapters that read state hanging off the shared MainActivity, such as the RTC client in
 * pushClient, the storage helper, the audio player, the billing manager and the permission and
 * fragment helpers, and forward to it. Chat messages, rooms and room settings are read and written
 * through Realm, opening a default instance per call and closing it in finally. Bridge calls do
 * not run on the UI thread, so UI work is posted with runOnUiThread and shared structures are
 * guarded with synchronized blocks.
 */
package app.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldevan.MainActivity;
import com.peldevan.MyApplication;
import com.peldevan.R;
import com.peldevan.SplashFragment;
import com.peldevan.UndeadService;

import chat.dao.ChatDao;
import chat.dao.ClearByIdTransaction;
import chat.dao.ClearSettingTransaction;
import chat.dao.SaveSettingTransaction;
import chat.dao.RemoveStaleSettingsTransaction;
import chat.model.ChatFriendDto;
import chat.model.ChatFriendRecord;
import chat.model.ChatRoomSetting;
import chat.model.ChatSettingDto;
import chat.model.ChatSettingRecord;

import app.core.media.io.file.util.FileUris;
import app.crashreport.CrashReporter;
import app.rtc.CountParticipantsCallback;
import app.rtc.ListParticipantsCallback;
import app.rtc.RtmMessageSendCallback;
import app.rtc.MicRequestCallback;
import app.rtc.RtmMemberListCallback;
import app.rtc.ParticipantState;
import app.rtc.RtcManager;
import app.rtc.RtcEngineManager;
import app.rtc.RtmManager;
import app.rtc.SeatInfo;
import app.rtc.SendMessageCallback;
import app.util.NetworkStatus;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.models.UserInfo;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmMessage;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndWebViewJsInterface {
    /**
     * The activity is the hub that every bridge method reaches through. The RTC client, storage,
     * audio player, billing, permission helper and fragments are all read from it at call time, so
     * they may change between calls.
     */
    public MainActivity activity;
    public ChatDao chatDao;

    private static final String TAG = "[BRBR] AndWebViewJSIF";

    /**
     * Creates one ChatDao for the lifetime of the bridge. Every chat, room and room-setting method
     * below uses it for helper queries, Gson serialization and storage checks. Its out-of-storage
     * listener reports exhaustion to the page by evaluating AndroidHandler.OnOutOfStorageSpace().
     */
    public AndWebViewJsInterface(MainActivity activity) {
        this.activity = activity;
        chatDao = new ChatDao();
        chatDao.listener = new ChatDao.OutOfStorageListener() {
            @Override
            public void OnOutOfStorageSpace() {
                activity.evaluateScript("AndroidHandler.OnOutOfStorageSpace()", false);
            }
        };
    }

    /**
     * Permission callback passed as a method reference by askFilePermissionToAddMusic. Only
     * refusals are reported; a granted permission produces no script call. The page is always told
     * "audio" was refused, whatever the requestCode.
     */
    public void onPermissionResult(int requestCode, boolean isOk) {
        if (!isOk) {
            Log.d(TAG, "Fail to get permission. reqCode:" + requestCode);
            activity.evaluateScript("AndroidHandler.OnNoPermission(\"audio\")", false);
        }
    }

    /**
     * Runs on the main thread, because getFBIIDToken registers this listener with
     * TaskExecutors.MAIN_THREAD. The token is placed between double quotes inside the JavaScript
     * call handed to the page.
     */
    public void onFbIdTokenReceived(InstanceIdResult instanceIdResult) {
        String token = instanceIdResult.getToken();
        activity.evaluateScript("AndroidHandler.OnReceiveFBIIDToken(\"" + token + "\")", false);
    }

    @JavascriptInterface
    public void getFBIIDToken() {
        // Returns at once; the token arrives later through onFbIdTokenReceived. Only a success
        // listener is attached, so a failed task sends nothing to the page.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(TaskExecutors.MAIN_THREAD,
                this::onFbIdTokenReceived);
    }

    // rtc
    @JavascriptInterface
    public String getLocale() {
        // Returns the bare language code, except for Chinese, which is split by country. TW or HK
        // gives "zh-t" and any other country gives "zh-s": zh_HK returns "zh-t", zh_CN returns
        // "zh-s" and en_US returns "en". If reading the configuration throws, "default" is
        // returned and the exception recorded.
        String locale = "";
        try {
            Locale current = activity.getResources().getConfiguration().locale;
            locale = current.getLanguage();
            if (locale.equals("zh")) {
                String country = current.getCountry();
                if (country.equals("TW") || country.equals("HK")) {
                    locale = "zh-t";
                } else {
                    locale = "zh-s";
                }
            }
        } catch(Exception e) {
            locale = "default";
            CrashReporter.recordException(e);
            e.printStackTrace();
        }
        return locale;
    }

    @JavascriptInterface
    public void initAgoraConfig(String json) {
        if (json == null)
            ;
        else {
            try {
                // Only the userAccount field is read. It becomes the session identity that getMic,
                // countParticipants and listParticipants use later. A JSON error or a missing key
                // is recorded, and the previous account stays in place.
                JSONObject parent = new JSONObject(json);
                String account = parent.getString("userAccount");
                activity.pushClient.session.account = account;
            } catch (NullPointerException e) {
                // ignored
            } catch (Throwable exc) {
                CrashReporter.recordException(exc);
            }
        }
    }

    @JavascriptInterface
    public int getClientRole() {
        return activity.pushClient.session.clientRole;
    }

    @JavascriptInterface
    public void enterRoom(String cid) {
        Log.d(TAG, "enterRoom : " + cid);
        // The client role is set to 2 before joining, so the join is made with that role.
        activity.pushClient.setClientRole(2);
        activity.pushClient.joinChannel(cid);
    }

    @JavascriptInterface
    public void changeRoom(String newCnl) {
        Log.d(TAG, "changeRoom : " + newCnl);
        // Leaves the current channel before joining the new one. Unlike enterRoom it does not set
        // the client role, so the role from the previous room carries over.
        activity.pushClient.leaveChannel();
        activity.pushClient.joinChannel(newCnl);
    }

    @JavascriptInterface
    public void leaveRoom(String cid) {
        Log.d(TAG, "leaveRoom : " + cid);
        // The cid argument is only logged; whichever channel the client is in is the one left.
        activity.pushClient.leaveChannel();
    }

    @JavascriptInterface
    public int micOn() {
        // Returns the engine manager's result code unchanged. micOff below differs only in passing
        // true, which mutes the local stream.
        return activity.pushClient.engineManager.muteLocalAudio(false);
    }

    @JavascriptInterface
    public int micOff() {
        return activity.pushClient.engineManager.muteLocalAudio(true);
    }

    @JavascriptInterface
    public int setMuteTargetUserMic(String idx, boolean mute) {
        // Maps the web-side account string to the engine's numeric uid, then mutes or unmutes that
        // remote stream. Returns -1 when there is no engine or getUserInfoByUserAccount returns
        // non-zero for the account; otherwise returns the engine's result.
        final RtcEngineManager engineManager = activity.pushClient.engineManager;
        UserInfo info = new UserInfo();
        RtcEngine engine = engineManager.rtcEngine;
        int result = -1;
        if (engine != null) {
            if (engine.getUserInfoByUserAccount(idx, info) == 0) {
                int uid = info.uid;
                RtcEngine targetEngine = engineManager.rtcEngine;
                if (targetEngine != null) {
                    result = targetEngine.muteRemoteAudioStream(uid, mute);
                } else {
                    CrashReporter.log("[RtcManager] muteRemoteAudioStream - mRtcEngine is null");
                }
            }
        } else {
            CrashReporter.log("[RtcManager] setMuteTargetUserMic - mRtcEngine is null");
        }
        return result;
    }

    @JavascriptInterface
    public int speakerOn() {
        // A playback signal volume of 100 plays remote audio at full level, and speakerOff uses 0
        // to silence it. Both return 1 when no engine exists, without touching any audio.
        RtcEngine engine = activity.pushClient.engineManager.rtcEngine;
        int result;
        if (engine != null) {
            result = engine.adjustPlaybackSignalVolume(100);
        } else {
            CrashReporter.log("[RtcManager] adjustPlaybackSignalVolume - mRtcEngine is null");
            result = 1;
        }
        return result;
    }

    @JavascriptInterface
    public int speakerOff() {
        RtcEngine engine = activity.pushClient.engineManager.rtcEngine;
        int result;
        if (engine != null) {
            result = engine.adjustPlaybackSignalVolume(0);
        } else {
            CrashReporter.log("[RtcManager] adjustPlaybackSignalVolume - mRtcEngine is null");
            result = 1;
        }
        return result;
    }
    // rtm
    @JavascriptInterface
    public void sendMessage(String msg) {
        // Sends text to the current RTM channel. If the client or channel is not yet set up,
        // nothing is sent and no callback fires. SendMessageCallback is wrapped in
        // RtmMessageSendCallback together with the manager and the message text.
        final RtcManager pushClient = activity.pushClient;
        final RtmManager rtmManager = pushClient.rtmManager;
        final SendMessageCallback sendCallback = new SendMessageCallback(pushClient, msg);
        RtmClient client = rtmManager.client;
        if (client != null) {
            RtmMessage message = client.createMessage(msg);
            RtmChannel channel = rtmManager.channel;
            if (channel != null) {
                channel.sendMessage(message, new RtmMessageSendCallback(rtmManager, msg, sendCallback));
            }
        }
    }

    @JavascriptInterface
    public void getMic(int seatNum) {
        Log.d(TAG, "getMic : " + seatNum);
        // Claims a seat for the session account. Three checks run in order: the account must not
        // already hold a seat, seatNum must lie in 0..seats.length-1, and the seat must not be
        // closed. An unset (null) seat counts as free. With 8 seats, getMic(8) is rejected as
        // invalid, and getMic(3) from a user already in seat 1 is rejected with "already in 1".
        final RtcManager pushClient = activity.pushClient;
        final String account = pushClient.session.account;
        final ParticipantState participants = pushClient.participants;
        final int currentSeat = participants.indexOfUser(account);
        boolean failed = true;
        if (currentSeat >= 0) {
            Log.d(pushClient.tag, "acquireMic : already in  " + currentSeat);
        } else if (seatNum < 0 || seatNum >= participants.seats.length) {
            Log.d(pushClient.tag, "acquireMic : invalid seat  " + seatNum);
        } else {
            final SeatInfo seat = participants.seats[seatNum];
            if (seat != null && seat.isClosed) {
                Log.d(pushClient.tag, "acquireMic : mic is closed  " + seatNum);
            } else {
                // The seat is written through addOrUpdateSeat with a MicRequestCallback, so the
                // outcome of the write arrives later through that callback. The failed flag
                // reflects only the local checks above.
                final MicRequestCallback callback = new MicRequestCallback(pushClient);
                pushClient.addOrUpdateSeat(seatNum, new SeatInfo(account), callback);
                failed = false;
            }
        }
        // The page is notified on every path: true when a local check rejected the request, false
        // when the seat update was sent.
        activity.evaluateScript("AndroidHandler.OnGetMicEnded(" + failed + ")", false);
    }

    @JavascriptInterface
    public void releaseMic(String accountName) {
        Log.d(TAG, "releaseMic : ");
        // The account name goes straight to RtcManager.clearSeat, which clears whatever seat that
        // account holds.
        activity.pushClient.clearSeat(accountName);
    }

    @JavascriptInterface
    public void closeMic(int seatNum) {
        Log.d(TAG, "closeMic : " + seatNum);
        final RtcManager pushClient = activity.pushClient;
        Log.d(pushClient.tag, "closeMic" + seatNum);
        // Seat numbers outside the seats array are ignored without any script call.
        if (seatNum < 0 || seatNum >= pushClient.participants.seats.length) {
            return;
        }
        // A closed seat is written as a SeatInfo built with the boolean constructor and no
        // callback. getMic refuses seats whose isClosed is set, and firstIndexOfEmptySeat skips
        // them.
        pushClient.addOrUpdateSeat(seatNum, new SeatInfo(true), null);
    }

    @JavascriptInterface
    public void openMic(int seatNum) {
        Log.d(TAG, "openMic : " + seatNum);
        final RtcManager pushClient = activity.pushClient;
        Log.d(pushClient.tag, "openMic" + seatNum);
        if (seatNum < 0 || seatNum >= pushClient.participants.seats.length) {
            return;
        }
        // Opening passes null as the seat info, unlike the closed SeatInfo used by closeMic. A
        // null seat is what getMic and firstIndexOfEmptySeat treat as free.
        pushClient.addOrUpdateSeat(seatNum, null, null);
    }

    @JavascriptInterface
    public void countParticipants(String channelName) {
        final RtcManager pushClient = activity.pushClient;
        Log.d(pushClient.managerTag, "countParticipants : " + channelName + ", account: " + pushClient.session.account);
        // Logs in to RTM with the session account and hands the channel name to
        // CountParticipantsCallback. This method returns nothing, so any count has to come through
        // that callback after login.
        pushClient.rtmManager.login(pushClient.session.account,
                new CountParticipantsCallback(pushClient, channelName));
    }

    @JavascriptInterface
    public void listParticipants(String channelName) {
        final RtcManager pushClient = activity.pushClient;
        Log.d(pushClient.managerTag, "getChannelMembers : " + channelName + ", account: " + pushClient.session.account);
        final RtmManager rtmManager = pushClient.rtmManager;
        final ListParticipantsCallback callback = new ListParticipantsCallback(pushClient, channelName);
        RtmChannel channel = rtmManager.channel;
        // Members are listed only for the channel the RTM manager is currently in. Another name
        // fails at once with error code -99 through the same callback. With no channel at all,
        // nothing happens and the callback is never invoked.
        if (channel != null) {
            if (!channel.getId().equals(channelName)) {
                callback.onFailure(new ErrorInfo(-99, "Not in this channel : " + channelName));
            } else {
                rtmManager.channel.getMembers(new RtmMemberListCallback(rtmManager, callback));
            }
        }
    }

    @JavascriptInterface
    public int getSeatIndex(String channelName, String userAccount) {
        try {
            // Answers only for the current RTC session channel. A different channel name, a null
            // channel name (the NullPointerException from equals is caught) or any other failure
            // returns -1, so callers treat -1 as "no seat".
            String currentChannel = activity.pushClient.session.channel;
            if(channelName.equals(currentChannel)) {
                return activity.pushClient.participants.indexOfUser(userAccount);
            } else {
                Log.d(TAG, "getSeatIndex. channelId " + channelName + " is not equal with mChannel " + currentChannel);
            }
        } catch(NullPointerException e) {
            CrashReporter.log("Error on getSeatIndex: " + e.getMessage());
        } catch(Throwable e) {
            CrashReporter.recordException(e);
        }
        return -1;
    }

    @JavascriptInterface
    public int firstIndexOfEmptySeat() {
        // Scans seats from index 0 and returns the first free one, or -1 when every seat is closed
        // or held by an online member. Seats [closed, userA online, null] return 2; if userA were
        // missing from onlineStatus the result would be 1. With no engine, every non-closed seat
        // counts as empty.
        final ParticipantState participants = activity.pushClient.participants;
        final RtcEngine engine = activity.pushClient.engineManager.rtcEngine;
        for (int i = 0; i < participants.seats.length; i++) {
            final SeatInfo seat = participants.seats[i];
            // a seat counts as empty when unset or when its user is not among the members; a
            // closed seat is never empty
            if (seat == null) {
                return i;
            }
            if (seat.isClosed) {
                continue;
            }
            // members are keyed by RTC uid, so the seat's account is mapped to its uid first
            final UserInfo info = new UserInfo();
            if (engine == null || engine.getUserInfoByUserAccount(seat.userId, info) != 0
                    || participants.onlineStatus.get(String.valueOf(info.uid)) == null) {
                return i;
            }
        }
        return -1;
    }

    // AppsFlyer
    @JavascriptInterface
    public void afTrackEvent(String  eventName, String strMap) {
        // Parses the JSON object into a map of generic values with Gson and forwards it with the
        // event name to AppsFlyer. Gson's default Object mapping turns JSON numbers into Double,
        // so an integer 3 arrives as 3.0.
        Gson mapper = new Gson();
        Map<String, Object> contentMap = mapper.fromJson(strMap, new TypeToken<Map<String, Object>>(){}.getType());
        AppsFlyerLib.getInstance().trackEvent(activity, eventName, contentMap);
    }

    // AppStorage
    @JavascriptInterface
    public void setItemAppStorage(String key, String value) {
        // Item names live in storage.itemNames, and the value is written to disk later by a task
        // on storage.handler. The name is recorded under the storage lock before the write is
        // posted. A getItemAppStorage call for the same key then finds it, and its ReadItemTask
        // runs after the write on the same handler queue.
        AppStorage storage = activity.mSessionHelper;
        if (storage == null) return;
        Log.d("[BRBR] BAppStorage", "[setItem] key: " + key);

        synchronized (storage) {
            // An existing key is never overwritten. A second setItem with the same key is dropped,
            // and the stored value stays as first written.
            if (storage.itemNames.indexOf(key) >= 0) {
                Log.e("[BRBR] BAppStorage", "[setItem] Duplicated key. Do not write.");
                return;
            }
            // The list is capped at 500 names. Eviction takes index 0, the oldest insertion,
            // because new keys are appended at the end. With 500 names stored, adding X removes
            // itemNames[0] and its file, then appends X, leaving 500.
            if (storage.itemNames.size() >= 500) {
                Log.d("[BRBR] BAppStorage", "[setItem] # of files is bigger than MAX_ITEM. remove the oldest file.");
                final String targetFileName = storage.itemNames.remove(0);
                storage.removeItem(targetFileName);
            }
            storage.itemNames.addElement(key);
        }

        Log.d("[BRBR] BAppStorage", "setItem(). key: " + key);
        final WriteItemTask task = new WriteItemTask(storage, value, key);
        storage.handler.post(task);
    }

    @JavascriptInterface
    public void getItemAppStorage(String key, int callId) {
        final AppStorage storage = activity.mSessionHelper;
        if (storage == null) return;
        Log.d("[BRBR] BAppStorage", "[getItem] key: " + key);

        // A key missing from itemNames is answered at once with null for this callId, without
        // touching the file system. Otherwise ReadItemTask reads the item on the handler thread
        // and answers later. The callId lets the page match the delayed reply to its request.
        synchronized (storage) {
            if (storage.itemNames.indexOf(key) < 0) {
                Log.d("[BRBR] BAppStorage", "[getItem] Not found.");
                storage.activity.evaluateScript("AndroidHandler.OnAppStorageRead(" + callId + ", null)", false);
                return;
            }
        }

        ReadItemTask task = new ReadItemTask(storage, key, callId);
        storage.handler.post(task);
    }

    @JavascriptInterface
    public void removeItemAppStorage(String key) {
        AppStorage storage = activity.mSessionHelper;
        if (storage == null) return;
        // Deletion, including any itemNames bookkeeping, is left entirely to
        // AppStorage.removeItem.
        storage.removeItem(key);
    }

    @JavascriptInterface
    public String listItemAppStorage() {
        AppStorage storage = activity.mSessionHelper;
        if (storage == null) return "";
        // Lists every file in the app's private files directory, not only the names tracked in
        // itemNames. Returns a JSON array string such as ["a","b"], or "" when storage is
        // unavailable or building the JSON fails.
        String[] list = storage.context.fileList();
        Log.d("[BRBR] BAppStorage", "[listItem] fileList=" + list.toString());
        String jsonString = "";
        try {
            JSONArray jsAry = new JSONArray(Arrays.asList(list));
            jsonString = jsAry.toString();
            Log.d("[BRBR] BAppStorage", "[listItem] jsonString=" + jsonString);
        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
        }
        return jsonString;
    }

    @JavascriptInterface
    public void removeRoomItemsAppStorage(String roomId, String otherId) {
        AppStorage storage = activity.mSessionHelper;
        if (storage == null) return;

        // Collects the stored files of a conversation between two ids in either order. Groups 3
        // and 4 of bmdNamePattern must equal (roomId, otherId) or (otherId, roomId), and names
        // that do not match the pattern are left alone. The names leave itemNames inside the lock,
        // so getItem reports them missing at once. RemoveRoomItemsTask deletes the files
        // themselves later on the storage handler.
        final ArrayList<String> filesToRemove = new ArrayList<String>();
        synchronized(storage) {
            String[] list = storage.context.fileList();
            // fileList can return null, and then only an empty removal is posted.
            if (list != null) {
                for (String fileName : list) {
                    final Matcher matcher = AppStorage.bmdNamePattern.matcher(fileName);
                    if (matcher.matches()) {
                        final String fileRoomId = matcher.group(3);
                        final String fileOtherId = matcher.group(4);
                        if ((fileRoomId.equals(roomId) && fileOtherId.equals(otherId)) ||
                                (fileRoomId.equals(otherId) && fileOtherId.equals(roomId))) {
                            filesToRemove.add(fileName);
                        }
                    }
                }
            }
            storage.itemNames.removeAll(filesToRemove);
        }

        final RemoveRoomItemsTask task = new RemoveRoomItemsTask(storage, filesToRemove);
        storage.handler.post(task);
    }

    // BAudioPlayer
    private static final int MAX_VOLUME = 100;
    @JavascriptInterface
    public void playAudioPlayer(int index, String filePath) {
        // All player methods share the single AudioPlayer held by the activity, and the index
        // argument is ignored throughout. Playing stops the current track and starts a fresh
        // DecodeThread for the file. This happens under the player's lock, so the other locked
        // calls see either the old thread or the new one. A null path returns before anything is
        // stopped.
        final AudioPlayer audioPlayer = activity.webCleaner;
        synchronized (audioPlayer) {
            Log.d("[BRBR] BAudioPlayer", "play(). filePath: " + filePath);
            if (filePath == null) {
                return;
            }

            audioPlayer.stop();

            try {
                audioPlayer.decodeThread = audioPlayer.new DecodeThread(filePath);
                audioPlayer.decodeThread.start();
            } catch (Throwable e) {
            }
        }
    }

    @JavascriptInterface
    public void stopAudioPlayer(int index) {
        final AudioPlayer audioPlayer = activity.webCleaner;
        audioPlayer.stop();
    }

    @JavascriptInterface
    public void pauseAudioPlayer(int index) {
        final AudioPlayer audioPlayer = activity.webCleaner;
        synchronized (audioPlayer) {
            Log.d("[BRBR] BAudioPlayer", "pause()");
            // Pausing only sets a flag that the decode thread reads; no thread is interrupted.
            // With no track loaded the call does nothing.
            if (audioPlayer.decodeThread != null) {
                audioPlayer.decodeThread.paused = true;
            }
        }
    }

    @JavascriptInterface
    public void resumeAudioPlayer(int index) {
        final AudioPlayer audioPlayer = activity.webCleaner;
        synchronized (audioPlayer) {
            Log.d("[BRBR] BAudioPlayer", "resume()");
            if (audioPlayer.decodeThread != null) {
                final AudioPlayer.DecodeThread decodeThread = audioPlayer.decodeThread;
                // The flag is cleared before notify, so the woken decode thread sees itself as
                // unpaused. notify must be called while holding the thread object's own monitor,
                // hence the inner synchronized block.
                decodeThread.paused = false;
                synchronized (decodeThread) {
                    decodeThread.notify();
                }
            }
        }
    }

    @JavascriptInterface
    public int getAudioPlayerPosition(int index) {
        final AudioPlayer audioPlayer = activity.webCleaner;
        synchronized (audioPlayer) {
            // Returns the decode thread's positionMs, or -1 when nothing has been played.
            return (audioPlayer.decodeThread == null) ? -1 : audioPlayer.decodeThread.positionMs;
        }
    }

    @JavascriptInterface
    public void setAudioPlayerPosition(int index, int sec) {
        final AudioPlayer audioPlayer = activity.webCleaner;
        synchronized (audioPlayer) {
            Log.d("[BRBR] BAudioPlayer", "setPosition(" + sec + ")");
            if (audioPlayer.decodeThread != null) {
                final AudioPlayer.DecodeThread decodeThread = audioPlayer.decodeThread;
                // The value named sec is stored in seekPositionMs unchanged, with no unit
                // conversion. The seek itself happens later on the decode thread once it sees
                // seekPending.
                decodeThread.seekPositionMs = sec;
                decodeThread.seekPending = true;
            }
        }
    }

    @JavascriptInterface
    public int getAudioPlayerVolume(int index) {
        final AudioPlayer audioPlayer = activity.webCleaner;
        return audioPlayer.volumePercent;
    }

    @JavascriptInterface
    public void setAudioPlayerVolume(int index, int volumePercent) {
        final AudioPlayer audioPlayer = activity.webCleaner;
        synchronized (audioPlayer) {
            // Clamps to 0..MAX_VOLUME: -5 becomes 0, 150 becomes 100 and 40 stays 40.
            audioPlayer.volumePercent =
                  (volumePercent < 0) ? 0 :
                  (volumePercent > MAX_VOLUME) ? MAX_VOLUME :
                   volumePercent;
        }
    }

    // background music

    @JavascriptInterface
    public void startAudioMixing(final String filePath, final int loopback) {
        // Runs on a new thread, so URI resolution and engine calls do not block the bridge call. A
        // path containing "://" is treated as a URI and resolved to a file path using its display
        // name. If resolution throws, the string from the page is passed to the engine unchanged.
        // loopback is forwarded as is.
        Thread thread = new Thread(() -> {
            String fp = filePath;
            Log.d(TAG, "filePath from WV=" + fp);
            if(fp.contains("://")) {
                try {
                    Uri uri = Uri.parse(fp);
                    String fileName = ImageChooser.getDisplayName(activity, uri);
                    String realPath = FileUris.resolvePath(activity, uri, fileName);
                    Log.d(TAG, "realPath=" + realPath);
                    fp = realPath;
                } catch (Exception e) {
                    CrashReporter.log("filePath from WV=" + fp);
                    CrashReporter.recordException(e);
                    Log.e(TAG, "Exception on getting real path");
                    e.printStackTrace();
                }
            }

            try {
                activity.pushClient.getEngineManager().startAudioMixing(fp, loopback);
            } catch (Exception e) {
                Log.w(TAG, "Error when startAudioMixing");
                e.printStackTrace();
            }
        });
        thread.start();
    }

    @JavascriptInterface
    public void stopAudioMixing() {
        // Each mixing control starts its own short-lived thread. As a result, a pause followed
        // quickly by a resume has no guaranteed order at the engine.
        Thread thread = new Thread(() -> {
            try {
                activity.pushClient.getEngineManager().stopAudioMixing();
            } catch (Exception e) {
                Log.w(TAG, "Error when stopAudioMixing");
                e.printStackTrace();
            }
        });
        thread.start();
    }

    @JavascriptInterface
    public void pauseAudioMixing() {
        Thread thread = new Thread(() -> {
            try {
                activity.pushClient.getEngineManager().pauseMixing();
            } catch (Exception e) {
                Log.w(TAG, "Error when pauseAudioMixing");
                e.printStackTrace();
            }
        });
        thread.start();
    }

    @JavascriptInterface
    public void resumeAudioMixing() {
        Thread thread = new Thread(() -> {
            try {
                activity.pushClient.getEngineManager().resumeMixing();
            } catch (Exception e) {
                Log.w(TAG, "Error when resumeAudioMixing");
                e.printStackTrace();
            }
        });
        thread.start();
    }

    @JavascriptInterface
    public void adjustAudioMixingVolume(final int volume) {
        Thread thread = new Thread(() -> {
            try {
                // The volume reaches the engine manager unchanged; this method does no range
                // check.
                activity.pushClient.getEngineManager().adjustMixingVolume(volume);
            } catch (Exception e) {
                Log.w(TAG, "Error when adjustAudioMixingVolumn");
                e.printStackTrace();
            }
        });
        thread.start();
    }

    @JavascriptInterface
    public String getProductInfo() {
        // Returns the serialized in-app product list once the billing manager has it. Otherwise it
        // starts an "inapp" query and returns "", so the page must ask again later. A missing
        // billing manager also returns "" and is recorded as an exception.
        final BillingManager googleBilling = activity.serviceHelper;
        if (googleBilling == null) {
            final String msg = "Failed to getProductInfo(). googleBilling is null.";
            RuntimeException e = new RuntimeException(msg);
            CrashReporter.recordException(e);
            return "";
        } else {
            if (googleBilling.inappReady) {
                return googleBilling.inappSerialized;
            }
            googleBilling.querySkuDetails("inapp");
            return "";
        }
    }

    @JavascriptInterface
    public void buyCoin(String sku, String details) {
        // Checks run in order: sku present, details known for that sku, in-app readiness. The
        // first failing check sends the localized billing error with a suffix and stops: E002 for
        // a null or unknown sku, E001 when not ready. E001 also starts a fresh "inapp" query. The
        // details string is passed through to launchPurchase.
        final BillingManager googleBilling = activity.serviceHelper;
        if (googleBilling == null) {
            return;
        }
        if (sku == null) {
            String errMessage = googleBilling.activity.getString(R.string.billing_error);
            errMessage += " (E002)";
            googleBilling.sendBillingError(errMessage);
            return;
        }

        // inappDetails is keyed by sku, so a lookup miss is treated like a null sku (E002).
        billing.client.l skuDetails = googleBilling.inappDetails.get(sku);
        if (skuDetails == null) {
            String errMessage = googleBilling.activity.getString(R.string.billing_error);
            errMessage += " (E002)";
            googleBilling.sendBillingError(errMessage);
            return;
        }

        if (googleBilling.inappReady == false) {
            String errMessage = googleBilling.activity.getString(R.string.billing_error);
            errMessage += " (E001)";
            googleBilling.sendBillingError(errMessage);
            googleBilling.querySkuDetails("inapp");
            return;
        }

        googleBilling.launchPurchase(skuDetails, details);
    }

    @JavascriptInterface
    public void consumeProduct(String skuType, String originalJson, String signature) {
        // Finishes a purchase reported by the page: "inapp" purchases go through the consume call,
        // "subs" purchases through acknowledge. Each early failure logs a purchase_consume_failed
        // analytics event with a code from buildResultBundle and returns without a script call.
        // The codes are 4 for bad arguments, -1 when the client check fails, 6 for a parse failure
        // or a thrown call, and 3 for the state-2 branch.
        final BillingManager googleBilling = activity.serviceHelper;
        if (googleBilling == null) {
            return;
        }

        final Bundle eventBundle;

        if (skuType == null) {
            eventBundle = googleBilling.buildResultBundle(4, null);
            final FirebaseAnalytics analytics = googleBilling.activity.analytics;
            if (analytics != null) {
                analytics.logEvent("purchase_consume_failed", eventBundle);
            }
            return;
        }
        if (originalJson == null) {
            eventBundle = googleBilling.buildResultBundle(4, null);
            final FirebaseAnalytics analytics = googleBilling.activity.analytics;
            if (analytics != null) {
                analytics.logEvent("purchase_consume_failed", eventBundle);
            }
            return;
        }

        // skuType must be exactly "inapp" or "subs"; any other value fails with code 4.
        boolean inapp = false;
        if (skuType.equals("inapp")) {
            inapp = true;
        } else if (skuType.equals("subs")) {
            inapp = false;
        } else {
            eventBundle = googleBilling.buildResultBundle(4, null);
            final FirebaseAnalytics analytics = googleBilling.activity.analytics;
            if (analytics != null) {
                analytics.logEvent("purchase_consume_failed", eventBundle);
            }
            return;
        }

        final billing.client.BillingClient billingClient = googleBilling.billingClient;
        // A client rejected by checkBillingClient2 fails with code -1 before the purchase is
        // parsed.
        if (! googleBilling.checkBillingClient2(billingClient, true)) {
            eventBundle = googleBilling.buildResultBundle(-1, null);
            final FirebaseAnalytics analytics = googleBilling.activity.analytics;
            if (analytics != null) {
                analytics.logEvent("purchase_consume_failed", eventBundle);
            }
            return;
        }

        final billing.client.j_2 purchase;
        try {
            // Building j_2 from the JSON and signature sent by the page may throw; that case is
            // logged with code 6.
            purchase = new billing.client.j_2(originalJson, signature);
        } catch (Throwable exc) {
            CrashReporter.recordException(exc);
            eventBundle = googleBilling.buildResultBundle(6, null);
            final FirebaseAnalytics analytics = googleBilling.activity.analytics;
            if (analytics != null) {
                analytics.logEvent("purchase_consume_failed", eventBundle);
            }
            return;
        }

        // Only a value of 1 from b() goes on to consume or acknowledge. A value of 2 logs code 3,
        // and anything else logs code 6.
        final int state = purchase.b();
        if (state == 1) {
            if (inapp) {
                try {
                    final String token = purchase.c();
                    final String sku = purchase.a();

                    // The consume request gets c() in field a and a() in field b. ConsumeListener
                    // is given the billing manager and the purchase along with the result.
                    final billing.client.h_2 consumeParams = new billing.client.h_2(null);
                    consumeParams.a = token;
                    consumeParams.b = sku;
                    final ConsumeListener resultListener = new ConsumeListener(googleBilling, purchase);

                    // The client is cast to d_2 to dispatch the request. If it is not ready, the
                    // listener is called at once with z.n. Otherwise g() is called with a j0,
                    // 30000L and an i0 built from the same listener. A null Future leads to the
                    // listener being called with impl.i().
                    final billing.client.d_2 impl = (billing.client.d_2) billingClient;
                    if (impl.isReady() == false) {
                        resultListener.a(billing.client.z.n, null);
                    } else {
                        Future task = impl.g(
                                new billing.client.j0(impl, consumeParams, resultListener),
                                30000L,
                                new billing.client.i0(resultListener)
                        );
                        if (task == null) {
                            resultListener.a(impl.i(), null);
                        }
                    }
                } catch (Throwable exc) {
                    CrashReporter.recordException(exc);
                    eventBundle = googleBilling.buildResultBundle(6, purchase);
                    final FirebaseAnalytics analytics = googleBilling.activity.analytics;
                    if (analytics != null) {
                        analytics.logEvent("purchase_consume_failed", eventBundle);
                    }
                }
            } else {
                try {
                    // Acknowledgement is sent only when field c holds acknowledged explicitly
                    // false. A missing key defaults to true, so such purchases are skipped with no
                    // event. The field order is the reverse of the consume request: a gets the a()
                    // value and b gets the c() value.
                    if (! purchase.c.optBoolean("acknowledged", true)) {
                        final String token = purchase.c();
                        final String sku = purchase.a();

                        final billing.client.a_2 acknowledgeParams = new billing.client.a_2(null);
                        acknowledgeParams.a = sku;
                        acknowledgeParams.b = token;
                        final PurchaseConsumeListener listener = new PurchaseConsumeListener(googleBilling, purchase);
                        billingClient.a(acknowledgeParams, listener);
                    }
                } catch (Throwable exc) {
                    CrashReporter.recordException(exc);
                    eventBundle = googleBilling.buildResultBundle(6, purchase);
                    final FirebaseAnalytics analytics = googleBilling.activity.analytics;
                    if (analytics != null) {
                        analytics.logEvent("purchase_consume_failed", eventBundle);
                    }
                }
            }
        } else if (state == 2) {
            eventBundle = googleBilling.buildResultBundle(3, null);
            final FirebaseAnalytics analytics = googleBilling.activity.analytics;
            if (analytics != null) {
                analytics.logEvent("purchase_consume_failed", eventBundle);
            }
        } else {
            eventBundle = googleBilling.buildResultBundle(6, null);
            final FirebaseAnalytics analytics = googleBilling.activity.analytics;
            if (analytics != null) {
                analytics.logEvent("purchase_consume_failed", eventBundle);
            }
        }
    }

    @JavascriptInterface
    public void consumePurchasedProduct() {
        // Re-reports every in-app purchase returned by queryPurchases through sendPurchaseComplete
        // with fields a, b and true. Nothing happens until in-app details are ready, and no query
        // is started here.
        final BillingManager googleBilling = activity.serviceHelper;
        if (googleBilling == null) {
            return;
        }

        if (googleBilling.inappReady) {
            final List<billing.client.j_2> list = googleBilling.queryPurchases("inapp");
            if (list != null) {
                for (billing.client.j_2 purchase : list) {
                    googleBilling.sendPurchaseComplete("inapp", purchase.a, purchase.b, true);
                }
            }
        }
    }

    @JavascriptInterface
    public void copyText(String text) {
        ((ClipboardManager) activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("label", text));
        // The text goes to the system clipboard under the fixed label "label", followed by a long
        // "Copied" toast built from the application context.
        Toast.makeText(MyApplication.appContext, "Copied", Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void setLoginUid(String uid) {
        // Saves the uid locally, sets it as the analytics user id by running a SetUserIdTask on
        // the measurement executor, and hands it to AppsFlyer as the customer id.
        MyApplication.saveFacebookUid(uid);
        final com.google.android.gms.internal.measurement.MeasurementManager measurement = activity.analytics.measurement;
        final com.google.android.gms.internal.measurement.SetUserIdTask userIdTask = new com.google.android.gms.internal.measurement.SetUserIdTask(measurement, uid);
        measurement.executor.execute(userIdTask);
        AppsFlyerLib.getInstance().setCustomerIdAndTrack(uid, activity);
    }

    @JavascriptInterface
    public void firebaseAnalyticsSendEvent(String eventName, String jsonParams) {
        Bundle params = null;
        // Flattens a JSON object into string bundle params. Every value goes through getString, so
        // numbers and nested values become text: {"level":3} gives level="3". If parsing fails the
        // event is still logged, with null params; a null jsonParams also means no params.
        if (jsonParams != null) {
            try {
                Bundle parsed = new Bundle();
                JSONObject object = new JSONObject(jsonParams);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    parsed.putString(key, object.getString(key));
                }
                params = parsed;
            } catch (JSONException e) {
                CrashReporter.log(jsonParams);
                CrashReporter.recordException(e);
            } catch (Throwable e) {
                CrashReporter.recordException(e);
            }
        }
        final FirebaseAnalytics analytics = activity.analytics;
        if (analytics != null) {
            analytics.logEvent(eventName, params);
        }
    }

    @JavascriptInterface
    public void firebaseAnalyticsSetUserProperty(String name, String value) {
        activity.analytics.measurement.setUserProperty(null, name, value, false);
    }

    @JavascriptInterface
    public void clearCacheDir() {
        Log.d(TAG, "clearCacheDir!");
        // Deletes only the direct children of the external cache directory. File.delete fails on
        // non-empty subdirectories, so nested folders and their contents remain. listFiles returns
        // null when the directory cannot be listed, and then nothing is deleted.
        File[] files = activity.getExternalCacheDir().listFiles();
        if (files != null) {
            for (File f: files) {
                f.delete();
            }
        }
    }

    @JavascriptInterface
    public void facebookLoggerPurchaseEvent(double price, String canonical_name) {
        // canonical_name must be an ISO 4217 currency code such as "USD". Otherwise
        // Currency.getInstance throws IllegalArgumentException, which is not caught here.
        activity.facebookLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(canonical_name), null);
    }

    @JavascriptInterface
    public void facebookLoggerCompletedRegistrationEvent(String registrationMethod) {
        // Logs the standard completed-registration event with the method as its only parameter.
        // The achieved-level method below has the same form.
        Bundle parameters = new Bundle();
        parameters.putString(
                AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD,
                registrationMethod
        );
        activity.facebookLogger.logEvent(
                AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters
        );
    }

    @JavascriptInterface
    public void facebookLoggerAchievedLevelEvent(String level) {
        Bundle parameters = new Bundle();
        parameters.putString(
                AppEventsConstants.EVENT_PARAM_LEVEL,
                level
        );
        activity.facebookLogger.logEvent(
                AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters
        );
    }

    @JavascriptInterface
    public void disableWebLoadHandler() {
        // Marks the page ready and dismisses the load checker, but does not run the pending
        // scripts that runFirstScript flushes.
        activity.mIsPageReady = true;
        activity.mWebLoadChecker.dismiss();
    }

    @JavascriptInterface
    public boolean runFirstScript() {
        // Flags the web view as loaded and ready, dismisses the load checker, then runs every
        // queued script in order and empties the queue. Returns true only if at least one queued
        // script is not an AndroidHandler.OnPermissionChanged call. A queue of
        // [OnPermissionChanged(...), OpenInitialPermissionPopUp()] returns true; one holding only
        // permission-change calls returns false.
        Log.d(TAG, "runFirstScript() firstScript size=" + activity.pendingScripts.size());
        activity.mIsWebLoaded = true;
        activity.mIsPageReady = true;
        activity.mWebLoadChecker.dismiss();
        boolean hasScript = false;
        for (int i = 0; i < activity.pendingScripts.size(); ++i) {
            String firstScript = activity.pendingScripts.elementAt(i);
            activity.evaluateScript(firstScript, false);
            if (!firstScript.startsWith("AndroidHandler.OnPermissionChanged")) {
                hasScript = true;
            }
        }
        // The queue is cleared after the loop rather than per element, so the indexes stay valid
        // while iterating.
        activity.pendingScripts.clear();
        return hasScript;
    }

    @JavascriptInterface
    public void checkExit() {
        activity.tryExit(activity);
    }

    @JavascriptInterface
    public String getProfileString() {
        return MyApplication.getProfileString();
    }

    @JavascriptInterface
    public String getMessages(String uid, String otherId, int count, long cursor) {
        // Pages backwards through a conversation. It takes records for (uid, otherId) with ts
        // strictly below cursor, newest first, at most count of them, serialized with the DAO's
        // Gson. With ts values 50, 40, 30 and 20, cursor 45 and count 2, it returns the records at
        // 40 and 30; passing 30 as the next cursor continues from 20. A count of zero or less, or
        // any failure, returns "[]".
        String result = "[]";
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            // Each call opens its own Realm instance and closes it in finally, because Realm
            // instances belong to the thread that opened them and bridge calls arrive off the UI
            // thread.
            realm = Realm.getDefaultInstance();

            RealmQuery<ChatSettingRecord> query = realm.where(ChatSettingRecord.class)
                    .equalTo("uid", uid)
                    .equalTo("otherId", otherId);
            query.lessThan("ts", cursor);

            RealmResults<ChatSettingRecord> records = query.findAll()
                    .sort("ts", Sort.DESCENDING);

            final int total = records.size();
            final int length = Math.min(total, count);
            List<ChatSettingDto> matches = new ArrayList<ChatSettingDto>();
            for (int offset = 0; offset < length; ++offset) {
                ChatSettingRecord record = records.get(offset);
                ChatSettingDto setting = ChatSettingDto.fromRecord(record);
                matches.add(setting);
            }

            Log.d("ChatDao", "getMessages uid=" + uid + " otherId=" + otherId +
                    " until=" + cursor + " count=" + count + " result.length=" + matches.size());
            result = dao.gson.toJson(matches);
        } catch (Throwable t) {
            CrashReporter.recordException(t);
            if (t instanceof OutOfMemoryError) {
                dao.notifyOutOfStorage();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return result;
    }

    @JavascriptInterface
    public void upsertMessages(String jsonMessages) {
        // Applies a batch from the page in one transaction. Entries with deletedAt set are removed
        // by id, and all others are inserted or updated. checkStorageSpace runs before the
        // transaction opens.
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            dao.checkStorageSpace();

            realm = Realm.getDefaultInstance();
            realm.beginTransaction();

            Log.d("ChatDao", "upsertMessages jsonMessages=" + jsonMessages);
            final Gson mapper = new Gson();
            // A null payload is turned into an exception so it takes the same catch path as any
            // other failure.
            if (jsonMessages == null) {
                throw new NullPointerException("jsonMessages is null");
            }
            final ChatSettingDto[] settings = mapper.fromJson(jsonMessages, ChatSettingDto[].class);
            // The parsed array is copied into a mutable ArrayList so deleted entries can be
            // removed from it later. A null or empty parse gives an empty list and an empty
            // commit.
            final List<ChatSettingDto> list = (settings != null && settings.length > 0)
                    ? new ArrayList<ChatSettingDto>(Arrays.asList(settings))
                    : Collections.<ChatSettingDto>emptyList();
            List<ChatSettingDto> deleted = new ArrayList<ChatSettingDto>();
            for (ChatSettingDto setting : list) {
                if (setting.deletedAt != null) {
                    dao.clearById(realm, setting.id);
                    deleted.add(setting);
                }
            }
            // Deleted entries are taken out so toRecords does not write back rows that clearById
            // has just removed.
            list.removeAll(deleted);
            realm.insertOrUpdate(ChatSettingDto.toRecords(list));
            realm.commitTransaction();
        } catch (Throwable t) {
            CrashReporter.recordException(t);
            if (t instanceof OutOfMemoryError) {
                dao.notifyOutOfStorage();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @JavascriptInterface
    public void deleteMessage(String id) {
        // Deletes one message by id inside executeTransaction, which commits on success and
        // cancels the transaction if the lambda throws.
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new ClearByIdTransaction(dao, id));
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @JavascriptInterface
    public void deleteMessages(String uid, String otherId, long clearedAt) {
        // Removes messages of one conversation according to clearedAt. The selection is made by
        // RemoveStaleSettingsTransaction, run as a single transaction.
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new RemoveStaleSettingsTransaction(dao, uid, otherId, clearedAt));
        } catch (Throwable t) {
            CrashReporter.recordException(t);
            if (t instanceof OutOfMemoryError) {
                dao.notifyOutOfStorage();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @JavascriptInterface
    public void deleteRoom(String uid, String otherId) {
        // Clears the (uid, otherId) conversation through ClearSettingTransaction in one
        // transaction. Failures are recorded and never reach the page.
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new ClearSettingTransaction(dao, uid, otherId));
        } catch (Throwable t) {
            CrashReporter.recordException(t);
            if (t instanceof OutOfMemoryError) {
                dao.notifyOutOfStorage();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @JavascriptInterface
    public long getLastMessageUpdatedAt(String uid, String otherId) {
        // Looks for the conversation's records whose updatedAt is newer than the DAO's stored
        // value, a filter applied only when getUpdatedAt is not -1. It returns getVersion() of the
        // newest match. With a stored value of 100 and records updated at 90, 120 and 150, the
        // record at 150 is used. -1 means no match or an error.
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            RealmQuery<ChatSettingRecord> query = realm.where(ChatSettingRecord.class)
                    .equalTo("uid", uid)
                    .equalTo("otherId", otherId);
            final long realmUpdatedAt = dao.getUpdatedAt(realm, uid, otherId);
            if (realmUpdatedAt != -1L) {
                query.greaterThan("updatedAt", realmUpdatedAt);
            }
            RealmResults<ChatSettingRecord> records = query.findAll()
                    .sort("updatedAt", Sort.DESCENDING);
            if (records.isEmpty()) {
                return -1L;
            }

            final ChatSettingRecord lastSetting = records.first();
            return lastSetting.getVersion();
        } catch (Throwable t) {
            CrashReporter.recordException(t);
            if (t instanceof OutOfMemoryError) {
                dao.notifyOutOfStorage();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return -1L;
    }

    // ### RoomSettings
    @JavascriptInterface
    public void setRoomSetting(String uid, String otherId, String key, String value) {
        // Stores one key/value setting for a conversation. Storage space is checked before Realm
        // is opened. Failures are recorded and swallowed, so the page gets no error.
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            dao.checkStorageSpace();

            final ChatRoomSetting setting = new ChatRoomSetting(uid, otherId, key, value);
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new SaveSettingTransaction(dao, setting));
        } catch (Throwable t) {
            CrashReporter.recordException(t);
            if (t instanceof OutOfMemoryError) {
                dao.notifyOutOfStorage();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @JavascriptInterface
    public String getRoomSetting(String uid, String otherId, String key) {
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            // Looks up the single row whose primary key buildPrimaryKey derives from uid, otherId
            // and key, and returns its JSON value string. null means no such setting or a failure.
            RealmQuery<ChatRoomSetting> query = realm.where(ChatRoomSetting.class)
                    .equalTo("_id", ChatRoomSetting.buildPrimaryKey(uid, otherId, key));
            final ChatRoomSetting setting = query.findFirst();
            final String result = (setting != null) ? setting.getJsonValue() : null;
            Log.d("ChatDao", "getRoomSetting uid=" + uid + " otherId=" + otherId +
                    " key=" + key + " result=" + result);
            return result;
        } catch (Throwable t) {
            CrashReporter.recordException(t);
            if (t instanceof OutOfMemoryError) {
                dao.notifyOutOfStorage();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return null;
    }

    @JavascriptInterface
    public String getRooms(String uid, int count, long cursor) {
        // Uses the same paging as getMessages, but over the user's conversation list: rows for uid
        // with updatedAt below cursor, newest first, at most count. A cursor above every stored
        // updatedAt, such as Long.MAX_VALUE, fetches the first page.
        String result = "[]";
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            RealmQuery<ChatFriendRecord> query = realm.where(ChatFriendRecord.class)
                    .equalTo("uid", uid)
            ;
            query.lessThan("updatedAt", cursor);

            RealmResults<ChatFriendRecord> records = query.findAll()
                    .sort("updatedAt", Sort.DESCENDING);

            final int total = records.size();
            final int length = Math.min(total, count);
            List<ChatFriendDto> matches = new ArrayList<ChatFriendDto>();
            for (int offset = 0; offset < length; ++offset) {
                ChatFriendRecord record = records.get(offset);
                ChatFriendDto candidate = ChatFriendDto.fromRecord(record);
                matches.add(candidate);
            }

            Log.d("ChatDao", "getRooms uid=" + uid +
                    " count=" + count + " until=" + cursor + " result.length=" + matches.size());
            result = dao.gson.toJson(matches);
        } catch (Throwable t) {
            CrashReporter.recordException(t);
            if (t instanceof OutOfMemoryError) {
                dao.notifyOutOfStorage();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return result;
    }

    @JavascriptInterface
    public void upsertRooms(String jsonRooms) {
        // Reconciles the conversation list from JSON in one transaction. Entries without createdAt
        // are upserted unchanged. If createdAt is below rank, removeStaleSettings is called with
        // createdAt and the entry is still upserted. If createdAt is at or above rank, the friend
        // row is removed and the entry is left out. So createdAt 500 with rank 800 is trimmed and
        // kept, while createdAt 900 with rank 800 is removed.
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            dao.checkStorageSpace();

            realm = Realm.getDefaultInstance();
            realm.beginTransaction();

            Log.d("ChatDao", "upsertRooms jsonRooms=" + jsonRooms);
            final List<ChatFriendDto> list = ChatFriendDto.parseFriends(jsonRooms);
            List<ChatFriendDto> deleted = new ArrayList<ChatFriendDto>();
            for (ChatFriendDto friend : list) {
                if (friend.createdAt == null) {
                    continue;
                } else if (friend.createdAt < friend.rank) {
                    dao.removeStaleSettings(realm, friend.uid, friend.otherId, friend.createdAt);
                    continue;
                }
                dao.removeFriend(realm, friend.uid, friend.otherId);
                deleted.add(friend);
            }
            list.removeAll(deleted);

            realm.insertOrUpdate(ChatFriendDto.toRecords(list));

            realm.commitTransaction();
        } catch (IllegalStateException e) {
            // ignored
        } catch (OutOfMemoryError e) {
            dao.notifyOutOfStorage();
        } catch (Throwable t) {
            CrashReporter.recordException(t);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @JavascriptInterface
    public long getLastRoomUpdatedAt(String uid) {
        // Takes the user's conversation row with the latest updatedAt and returns its getRank()
        // value, not updatedAt itself. -1 means no rows or an error.
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            RealmQuery<ChatFriendRecord> query = realm.where(ChatFriendRecord.class)
                    .equalTo("uid", uid);
            RealmResults<ChatFriendRecord> records = query.findAll()
                    .sort("updatedAt", Sort.DESCENDING);
            if (records.isEmpty()) {
                return -1L;
            }

            final ChatFriendRecord lastFriend = records.first();
            return lastFriend.getRank();
        } catch (Throwable t) {
            CrashReporter.recordException(t);
            if (t instanceof OutOfMemoryError) {
                dao.notifyOutOfStorage();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return -1L;
    }

    @JavascriptInterface
    public long getLastMessageTs(String uid, String otherId) {
        // Filters and sorts by ts, but returns getUpdatedAt() of the record with the greatest ts.
        // The filter keeps only ts above the DAO's stored value when getUpdatedAt is not -1. -1
        // means no match or an error.
        final ChatDao dao = this.chatDao;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            RealmQuery<ChatSettingRecord> query = realm.where(ChatSettingRecord.class)
                    .equalTo("uid", uid)
                    .equalTo("otherId", otherId);
            final long realmUpdatedAt = dao.getUpdatedAt(realm, uid, otherId);
            if (realmUpdatedAt != -1L) {
                query.greaterThan("ts", realmUpdatedAt);
            }
            RealmResults<ChatSettingRecord> records = query.findAll()
                    .sort("ts", Sort.DESCENDING);
            if (records.isEmpty()) {
                return -1L;
            }

            final ChatSettingRecord lastSetting = records.first();
            return lastSetting.getUpdatedAt();
        } catch (Throwable t) {
            CrashReporter.recordException(t);
            if (t instanceof OutOfMemoryError) {
                dao.notifyOutOfStorage();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return -1L;
    }

    @JavascriptInterface
    public void openRateUs() {
        // Opens the store listing through a market: URI, with flags that open it as its own
        // document task and leave no history entry. If no app handles market: links, the same
        // listing is opened as a web address in a plain view intent.
        final Activity activity = this.activity;
        final Context context = activity.getApplicationContext();
        final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CrashReporter.recordException(e);
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    @JavascriptInterface
    public void openReportUser(String reportedId, String msgID) {
        final Activity activity = this.activity;
        // A null reportedId does nothing. Otherwise both ids are URL-encoded into two prefilled
        // form fields, and the address is opened with ACTION_VIEW.
        if (reportedId == null) return;
        final String result = String.format(Locale.US, "https://forms.example/report/viewform?entry.1272808013=%s&entry.1527939203=%s",
                Uri.encode(reportedId), Uri.encode(msgID));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));
    }

    @JavascriptInterface
    public void openSupportCenter(String userId) {
        final Activity activity = this.activity;
        if (userId == null) return;
        String appVersion = "";
        // appVersion stays empty when versionCode is 0. Otherwise it is the name followed by the
        // code in parentheses: name "x" and code 5 give "x(5)".
        if (MyApplication.versionCode != 0) {
            appVersion = String.format(Locale.US,
                    "%s(%d)%s", MyApplication.versionName, MyApplication.versionCode, "");
        }

        String deviceInfo = "Model: (" + Build.MODEL + ")";

        final String androidVerRelease = Build.VERSION.RELEASE;
        final int androidVerSDK = Build.VERSION.SDK_INT;
        final String sdkInfo = "Android SDK: " + androidVerSDK + " (" + androidVerRelease + ")";

        // User id, device model, app version and SDK text are each URL-encoded into their own
        // prefilled form field.
        final String result = String.format(Locale.US, "https://forms.example/support/viewform?entry.2116029215=%s&entry.1612360075=%s&entry.139724335=%s&entry.1585846347=%s",
                Uri.encode(userId), Uri.encode(deviceInfo), Uri.encode(appVersion), Uri.encode(sdkInfo));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));
    }

    @JavascriptInterface
    public void initNetworkStatus() {
        // Pushes the current network type and name to the page through the receiver's own activity
        // reference; without a receiver or activity nothing is sent. Both values are quoted in the
        // script, so type 1 arrives as the string "1".
        NetworkChangeReceiver rcv = activity.mNetworkReceiver;
        if (rcv != null) {
            Log.d("[BRBR] NetworkChangeRcv", "initNetworkStatus called");
            final MainActivity mainActivity = rcv.mainActivity;
            if (mainActivity != null) {
                int networkType = NetworkStatus.getStatus(mainActivity);
                String networkName = NetworkStatus.lastStatusName();
                rcv.mainActivity.evaluateScript("AndroidHandler.InitNetworkStatus(\"" + networkType + "\", \"" + networkName + "\")", false);
            } else {
                Log.d("[BRBR] NetworkChangeRcv", "initNetworkStatus did nothing because mMainActivity is null");
            }
        }
    }

    @JavascriptInterface
    public boolean isNetworkOnline() {
        return NetworkStatus.isConnected(activity);
    }

    @JavascriptInterface
    public void webClearLockNotify() {
        Log.d(TAG, "webClearLockNotify invoked");
        // Wakes one thread waiting on the activity's webClearLock. notify requires holding that
        // monitor, hence the synchronized block. If no thread is waiting at that moment, the
        // notification is lost.
        synchronized (activity.webClearLock) {
            activity.webClearLock.notify();
        }
    }

    @JavascriptInterface
    public void keepScreenFlag(final boolean keepScreenOn) {
        Log.d(TAG, "keepScreenFlag: " + keepScreenOn);
        // Window flags must be changed on the UI thread, so the change is posted there. The bridge
        // call returns before the change takes effect.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keepScreenOn) {
                    activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    @JavascriptInterface
    public void setBadgeCount(int count) {
        final NotificationChannels notiChn = NotificationChannels.getInstance();
        final Context context = activity;
        // Sends the badge broadcast unless both the cached count and the new count are 0. Cached 0
        // with count 0 sends nothing; cached 3 with count 0 sends a clear and caches 0; cached 0
        // with count 2 sends 2.
        if (context != null && (notiChn.cachedState != 0 || count != 0)) {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", "com.peldevan.MainActivity");
            intent.putExtra("badge_count", count);
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            notiChn.cachedState = count;
        }
    }

    @JavascriptInterface
    public void subscribe(String sku, String token) {
        // Same checks as buyCoin, but against the subscription details and readiness flag. E002
        // covers a null or unknown sku, and E001 (not ready) also starts a "subs" query. The token
        // is passed as launchPurchase's second argument.
        final BillingManager googleBilling = activity.serviceHelper;
        if (googleBilling == null) {
            return;
        }
        if (sku == null) {
            String errMessage = googleBilling.activity.getString(R.string.billing_error);
            errMessage += " (E002)";
            googleBilling.sendBillingError(errMessage);
            return;
        }

        billing.client.l skuDetails = googleBilling.subsDetails.get(sku);
        if (skuDetails == null) {
            String errMessage = googleBilling.activity.getString(R.string.billing_error);
            errMessage += " (E002)";
            googleBilling.sendBillingError(errMessage);
            return;
        }

        if (googleBilling.subsReady == false) {
            final String errMessage = googleBilling.activity.getString(R.string.billing_error) + " (E001)";
            googleBilling.sendBillingError(errMessage);
            googleBilling.querySkuDetails("subs");
        } else {
            googleBilling.launchPurchase(skuDetails, token);
        }
    }

    @JavascriptInterface
    public String getSubsProductInfo() {
        // Returns the serialized subscription list once ready. Otherwise it starts a "subs" query
        // and returns "". A missing billing manager returns "" without recording anything.
        final BillingManager googleBilling = activity.serviceHelper;
        if (googleBilling == null) {
            return "";
        } else {
            if (googleBilling.subsReady) {
                return googleBilling.subsSerialized;
            }
            googleBilling.querySkuDetails("subs");
            return "";
        }
    }

    @JavascriptInterface
    public void getSubsPurchaseInfo() {
        final BillingManager googleBilling = activity.serviceHelper;
        if (googleBilling == null) {
            return;
        }

        // Answers through a script call, not a return value. It sends null when subscriptions are
        // not ready or the query returns null. Otherwise it sends a JSON array with each
        // purchase's field a parsed as an object.
        final String EVAL_FAILED = "AndroidHandler.OnReceivedSubsPurchaseInfo(null)";
        if (googleBilling.subsReady == false) {
            googleBilling.activity.evaluateScript(EVAL_FAILED, false);
            return;
        }

        List<billing.client.j_2> subsList = googleBilling.queryPurchases("subs");
        if (subsList == null) {
            googleBilling.activity.evaluateScript(EVAL_FAILED, false);
            return;
        }

        final JSONArray array = new JSONArray();
        for (billing.client.j_2 purchase : subsList) {
            final String pureJson = purchase.a;
            // Entries whose field a fails to parse are recorded and skipped, so the array can be
            // shorter than the purchase list.
            try {
                final JSONObject entry = new JSONObject(purchase.a);
                array.put(entry);
            } catch (Exception e) {
                CrashReporter.recordException(e);
                e.printStackTrace();
            }
        }

        String EVAL_SUCCESSED = String.format(Locale.US,
                "AndroidHandler.OnReceivedSubsPurchaseInfo('%s')", array.toString());
        googleBilling.activity.evaluateScript(EVAL_SUCCESSED, false);
    }

    @JavascriptInterface
    public void notifyInroom(String roomId) {
        // Marks the activity as in a room and starts UndeadService with the room id as the
        // "target" extra. The intent is kept in NotificationChannels.launchIntent so
        // notifyLeftRoom can stop the same service. From API 26 (O), startForegroundService is
        // needed to start a service that may run in the background, and the service must then call
        // startForeground itself.
        activity.inRoomAtPaused = true;
        final NotificationChannels notifier = NotificationChannels.getInstance();
        final Context context = activity;
        Log.d("[BRBR] BNotifier", "notifyInroom");
        NotificationChannels.launchIntent = new Intent(context, UndeadService.class);
        NotificationChannels.launchIntent.putExtra("target", roomId);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("[BRBR] BNotifier", "startForegroundService");
                context.startForegroundService(NotificationChannels.launchIntent);
            } else {
                Log.d("[BRBR] BNotifier", "startService");
                context.startService(NotificationChannels.launchIntent);
            }
        } catch (Throwable t) {
            CrashReporter.recordException(t);
        }
    }

    @JavascriptInterface
    public void notifyLeftRoom() {
        // Stops the service only if notifyInroom stored an intent, then clears it, so a second
        // call does nothing.
        activity.inRoomAtPaused = false;
        final NotificationChannels notifier = NotificationChannels.getInstance();
        final Context context = activity;
        final Intent serviceIntent = NotificationChannels.launchIntent;
        if (serviceIntent != null) {
            context.stopService(serviceIntent);
            NotificationChannels.launchIntent = null;
        }
    }

    @JavascriptInterface
    public void goAnotherLogin() {
        final MainActivity mainActivity = activity;
        // Signs out of the Facebook SDK, puts the splash fragment back into sign-in mode and
        // starts Google sign-in. The lock covers only the posting of the runnable; the UI work
        // runs later on the main thread without it.
        synchronized (mainActivity) {
            Log.d(TAG, "MyAndroid.goAnotherLogin");
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("[BRBR] SplashFragment", "facebookLogOut()");
                        LoginManager.getInstance().logOut();
                        final SplashFragment fragment = mainActivity.splashFragment;
                        fragment.isProcessingLoginProfile = false;
                        fragment.requiredLoadingFragment = true;
                        fragment.setButtonsVisibility(View.VISIBLE);
                        final View rootView = fragment.mView;
                        if (rootView == null) {
                            Log.d("[BRBR] SplashFragment", "Failed showSignIn(). Because: mView is null");
                        } else {
                            rootView.setVisibility(View.VISIBLE);
                        }
                        mainActivity.splashFragment.googleSignIn();
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void logOut(String providerId) {
        Log.d(TAG, "MyAndroid.logOut providerId: " + providerId);
        // Clears the saved uid, then signs out of the provider recorded at login: Facebook through
        // LoginManager, and Google through the fragment's API client only while
        // isProcessingLoginProfile is true. The activity is finished on every path, including a
        // null provider.
        MyApplication.saveFacebookUid("");
        final SplashFragment fragment = activity.splashFragment;
        final String provider = MyApplication.getLoginProvider();
        if (provider == null) {
            Log.d("[BRBR] SplashFragment", "provider is null");
        } else {
            Log.d("[BRBR] SplashFragment", "SignOut App: " + provider + ", Web: " + providerId);
            if (provider.equals("facebook.com")) {
                Log.d("[BRBR] SplashFragment", "facebookLogOut()");
                LoginManager.getInstance().logOut();
            } else if (provider.equals("google.com")) {
                Log.d("[BRBR] SplashFragment", "googleSignOut()" + fragment.mGoogleApiClient);
                if (!fragment.isProcessingLoginProfile) {
                    Log.d("[BRBR] SplashFragment", "Failed googleSignOut(). Because: mLoginedGoogle is false");
                } else {
                    try {
                        final com.google.android.gms.common.api.GoogleApiClient googleApiClient = fragment.mGoogleApiClient;
                        // The Google sign-out result arrives later in SignOutCallback; finish()
                        // below does not wait for it.
                        com.google.android.gms.auth.api.signin.internal.SignInHelper.signOut(googleApiClient, googleApiClient.getContext(), false)
                                .setResultCallback(new SignOutCallback(fragment));
                    } catch (IllegalStateException e) {
                        // ignored
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        }
        activity.finish();
    }

    @JavascriptInterface
    public String getAppVersion() {
        // Returns the version name alone, or "" when versionCode is 0.
        return MyApplication.versionCode != 0
                ? String.format(Locale.US, "%s%s", MyApplication.versionName, "") : "";
    }

    @JavascriptInterface
    public void showWeb() {
        final MainActivity mainActivity = activity;
        synchronized (mainActivity) {
            Log.d(TAG, "showWeb()");

            // The visibility check runs on the bridge thread, and the hide is posted to the UI
            // thread only when the loading view exists and is visible. When initial permissions
            // are still required, the permission-popup call is handed to runScriptFirst.
            if (mainActivity.loadingFragment.getView() != null && mainActivity.loadingFragment.getView().getVisibility() == View.VISIBLE) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.loadingFragment.hide();
                        } catch (Exception e) {
                            CrashReporter.recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            }

            if (mainActivity.beRequiredPermissions) {
                mainActivity.runScriptFirst("AndroidHandler.OpenInitialPermissionPopUp()");
            }
        }
    }

    @JavascriptInterface
    public void askInitialRequiredPermissions() {
        Log.d(TAG, "askRequiredPermissions");
        final PermissionRequester helper = activity.mPermissionHelper;
        Log.d("[BRBR] PermissionHndlr", "askRequiredPermissions() - lise.size:" + helper.pendingPermissions.size());
        for (String permission : helper.pendingPermissions) {
            Log.d("[BRBR] PermissionHndlr", "askRequiredPermissions() - check:" + permission);
        }
        // Requests every pending permission in one system request with code 3000. An empty list
        // makes no request.
        if (helper.pendingPermissions.size() > 0) {
            helper.mainActivity.requestPermissions(helper.pendingPermissions.toArray(new String[0]), 3000);
        }
    }

    @JavascriptInterface
    public void askFilePermissionToAddMusic() {
        Log.d(TAG, "askFilePermissionToAddMusic()");
        // The result comes back through onPermissionResult, which reports only refusals.
        activity.mPermissionHelper.requestPermission(this::onPermissionResult, "android.permission.READ_EXTERNAL_STORAGE", 3005);
    }

    @JavascriptInterface
    public void askMicPermissionToEnterRoom(String roomName) {
        Log.d(TAG, "askMicPermissionToEnterRoom() at " + roomName + ", roomId:" + activity.mRequestAddChannel);
        // An empty mRequestAddChannel means no microphone request is in flight. The room name is
        // then remembered and RECORD_AUDIO requested with the activity as callback. While it holds
        // a name, further calls do nothing until it is reset to "".
        if (activity.mRequestAddChannel.equals("")) {
            activity.mRequestAddChannel = roomName;
            activity.mPermissionHelper.requestPermission(activity, "android.permission.RECORD_AUDIO", 3005);
        }
    }

    @JavascriptInterface
    public void finishApp() {
        Log.d(TAG, "MyAndroid.finishApp");
        activity.finish();
    }

    @JavascriptInterface
    public void setDebugURL(String url) {
        String debugUrl = "default";
        // Because && binds tighter than ||, the test reads null OR (not https AND not "default").
        // Only https URLs or the literal "default" are stored; anything else, including null,
        // stores "default".
        if (url == null || !url.startsWith("https://") && !url.equals("default")) {
            Log.d("[DebugUtil]", "Incorrect DEBUG URL. (" + url + ") WRITE default");
        } else {
            debugUrl = url;
            Log.d("[DebugUtil]", "WRITE DEBUG URL: " + url);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("DEBUG_URL", debugUrl);
        // commit writes synchronously, so the value is on disk when the method returns.
        editor.commit();
    }

    @JavascriptInterface
    public int getPhoneCallState() {
        return activity.mWebHelper.callState;
    }

    @JavascriptInterface
    public void setRoomStatus(final boolean status) {
        Log.d(TAG, "setRoomStatus() enter: " + status);
        // true is sent to the activity as the ENTER_ROOM lifecycle event and false as EXIT_ROOM.
        if (status) {
            activity.handleLifecycleEvent(MainActivity.LifecycleEvent.ENTER_ROOM);
        } else {
            activity.handleLifecycleEvent(MainActivity.LifecycleEvent.EXIT_ROOM);
        }
    }

    @JavascriptInterface
    public void checkWebViewInnerSize(int extRight, int extBottom, float scaleFactor) {
        // Stores the page's design width, height and scale in static fields of MainActivity, so
        // every instance shares them.
        MainActivity.scaleFactor = scaleFactor;
        MainActivity.designWidth = extRight;
        MainActivity.designHeight = extBottom;
    }

    @JavascriptInterface
    public void setBackgroundColor(float r, float g, float b, float a) {
        // Components arrive as fractions from 0 to 1 and are scaled to 0..255 by truncation, so
        // r=0.5 gives 127, not 128. The view is changed on the UI thread.
        final int color = Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
        activity.runOnUiThread(() -> activity.mWebView.setBackgroundColor(color));
    }

    @JavascriptInterface
    public void openFileChooser2(final String inputType, int maxQuality, int maxSize) {
        ImageChooser chooser = activity.mActivityResultHandler;
        Log.d("[BRBR] FileChooser", "FileChooser open type = " + inputType
                + ", quality = " + maxQuality + ", maxLength = " + maxSize);
        if (inputType == null) {
            return;
        }

        // Quality and size limits are stored on the chooser before any permission request, even
        // when inputType matches no case below.
        chooser.maxQuality = maxQuality;
        chooser.maxSize = maxSize;

        // Only "camera", "audio" and "file" are handled. Camera uses the dedicated camera request.
        // Audio (code 3005) and file (code 3001) both ask for READ_EXTERNAL_STORAGE and differ
        // only in code and callback. Any other type does nothing further.
        switch (inputType) {
            case "camera":
                chooser.permissionRequester.requestCameraPermission(
                        (resultId, status) -> chooser.onCameraPermission(resultId, status)
                );
                break;
            case "audio":
                chooser.permissionRequester.requestPermission(
                        (resultId, status) -> chooser.onAudioPermission(resultId, status),
                        "android.permission.READ_EXTERNAL_STORAGE", 3005
                );
                break;
            case "file":
                chooser.permissionRequester.requestPermission(
                        (resultId, status) -> chooser.onFilePermission(resultId, status),
                        "android.permission.READ_EXTERNAL_STORAGE", 3001
                );
                break;
        }
    }


    @JavascriptInterface
    public void openURL(String uri) {
        Intent browserIntent;
        try {
            // Any failure to parse or launch, such as no app handling the URI, is printed and
            // swallowed, so the page gets no signal.
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            activity.startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

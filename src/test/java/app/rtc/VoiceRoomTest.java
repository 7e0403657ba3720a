/*
 * Runs the app as user "alice" next to Peer users built in the same JVM, each its own RTM client
 * and RTC engine, against a local token server. MediaTestBase.launch runs first (JUnit 4 runs
 * superclass @Before methods before this class's), then startServer points both of the app's token
 * clients at the server and names the user. Tests drive the page bridge, then check three things:
 * the scripts recorded for the page, the seat table in pushClient.participants, and the events
 * each Peer logs. await and awaitScript both idle the main looper and poll for up to 5 seconds.
 * tearDown undoes everything in order: peers leave, the app leaves and releases, the server stops
 * and the static token lifetime is restored.
 */
package app.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import app.billing.MediaTestBase;

import io.agora.cloud.AgoraCloud;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtm.ChannelAttributeOptions;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import local.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voice rooms with two users in one JVM: the app as "alice", a stand-in client as "bob" (or "carol"). */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomTest extends MediaTestBase {
    /**
     * One channel name serves as the RTM channel, the voice channel and the set of seat
     * attributes.
     */
    private static final String ROOM = "room1";
    /**
     * A new server per test, so no tokens or channel attributes carry over between tests.
     */
    private StandInServer server;
    /**
     * Each Peer adds itself here at the end of its constructor, so tearDown can make it leave.
     */
    private final List<Peer> peers = new CopyOnWriteArrayList<>();

    /** Another user: an RTM client in the room and, as a host, in its voice channel. */
    class Peer implements RtmClientListener, RtmChannelListener {
        final String user;
        /**
         * Entries look like "joined:alice", "left:alice", "attr:seat3=null", "msg:alice:hi" and
         * "muted:alice=true".
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final RtmClient client;
        final RtmChannel channel;
        final RtcEngine engine;

        /**
         * Logs in with a token AgoraCloud issues for the user, joins the room's channel, then
         * joins the voice channel with a room token and asserts a 0 result. If that assertion
         * throws, the peer is never added to peers, so tearDown does not make it leave.
         */
        Peer(String user) throws Exception {
            this.user = user;
            client = RtmClient.createInstance(activity, "local-voice-app", this);
            client.login(AgoraCloud.issueRtmToken(user), user, null);
            channel = client.createChannel(ROOM, this);
            channel.join(null);
            engine = new RtcEngine(activity, "local-voice-app", new IRtcEngineEventHandler() {
                @Override
                public void onUserMuteAudio(int uid, boolean muted) {
                    // Maps the numeric uid back to an account name, so tests can look for
                    // "muted:alice=true".
                    events.add("muted:" + AgoraCloud.accountOf(uid) + "=" + muted);
                }
            });
            engine.setChannelProfile(1);
            engine.setClientRole(1);
            assertEquals(0, engine.joinChannelWithUserAccount(AgoraCloud.issueRtcToken(user, ROOM), ROOM, user));
            peers.add(this);
        }

        /**
         * Writes one attribute whose key is AttributeKeys.seatKeys[seat] and whose value is the
         * seat JSON; other members see it as an "attr:" event and the app as a change in its seat
         * table.
         */
        void writeSeat(int seat, String value) {
            client.addOrUpdateChannelAttributes(ROOM, Collections.singletonList(
                    new RtmChannelAttribute(AttributeKeys.seatKeys[seat], value)), new ChannelAttributeOptions(true), null);
        }

        /**
         * Releasing the channel and client is what makes the app see OnMemberLeft for this user.
         */
        void leave() {
            channel.release();
            client.release();
            engine.leaveChannel();
        }

        /**
         * Callbacks that no test checks are left empty.
         */
        public void onConnectionStateChanged(int state, int reason) { }
        public void onMessageReceived(RtmMessage message, String peerId) { }
        public void onTokenExpired() { }
        public void onPeersOnlineStatusChanged(Map<String, Integer> status) { }
        public void onMemberCountUpdated(int count) { }
        public void onAttributesUpdated(List<RtmChannelAttribute> attributes) {
            for (RtmChannelAttribute a : attributes) events.add("attr:" + a.getKey() + "=" + a.getValue());
        }
        public void onMessageReceived(RtmMessage message, RtmChannelMember from) {
            events.add("msg:" + from.getUserId() + ":" + message.getText());
        }
        public void onMemberJoined(RtmChannelMember member) { events.add("joined:" + member.getUserId()); }
        public void onMemberLeft(RtmChannelMember member) { events.add("left:" + member.getUserId()); }
    }

    /**
     * Sets the base URL of both the RTC token server and the RTM token client, so every token the
     * app fetches comes from this server. The app is given the account "alice" through the same
     * bridge call the page would make.
     */
    @Before
    public void startServer() {
        server = StandInServer.start(0, 1, 1);
        activity.pushClient.engineManager.tokenServer.baseUrl = server.baseUrl();
        activity.pushClient.rtmManager.tokenClient.baseUrl = server.baseUrl();
        bridge.initAgoraConfig("{\"userAccount\":\"alice\"}");
    }

    @After
    public void tearDown() {
        // pushClient is null here after onDestroyMutesLeavesAndReleases, hence the check.
        for (Peer p : peers) p.leave();
        if (activity.pushClient != null) {
            activity.pushClient.leaveChannel();
            activity.pushClient.release();
        }
        server.stop();
        // 24 × 3600 × 1000 = 86,400,000 ms. The TTL is static, so the 3000 ms set in
        // expiringTokensAreRenewedFromTheTokenServer would otherwise affect later tests.
        AgoraCloud.tokenTtlMillis = 24L * 3600 * 1000;
    }

    /**
     * Fails with "timed out" once 5 s have passed. Each round idles the main looper so posted
     * callbacks run, then sleeps 10 ms to let other threads progress. The final idle flushes
     * whatever the last step posted.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            idle();
            pause(10);
        }
        idle();
    }

    /**
     * Reads through pushClient on each call; onDestroyMutesLeavesAndReleases keeps its own
     * reference because pushClient becomes null.
     */
    private RtcEngine engine() {
        return activity.pushClient.engineManager.rtcEngine;
    }

    /**
     * Returns once the join-success script has arrived and the app has reported the room's
     * participants, so seats and members are loaded.
     */
    private void enter() {
        bridge.enterRoom(ROOM);
        assertEquals("AndroidHandler.OnJoinChannelSuccess('room1')", awaitScript("AndroidHandler.OnJoinChannelSuccess"));
        awaitScript("AndroidHandler.OnInitParticipants");
    }

    /**
     * An empty seat gives null. A closed seat with no user gives "null/closed", since
     * concatenating a null userId yields "null".
     */
    private String seatOf(int seat) {
        SeatInfo s = activity.pushClient.participants.seats[seat];
        return s == null ? null : s.userId + (s.isClosed ? "/closed" : "");
    }

    /**
     * Bob sits in seat 0 and "ghost", who is not in the room, in seat 3. Entering keeps bob's seat
     * but writes seat3 back to null, which bob sees as "attr:seat3=null". A fresh entrant reports
     * role 2.
     */
    @Test
    public void enterRoomJoinsBothChannelsAndReleasesSeatsOfAbsentUsers() throws Exception {
        Peer bob = new Peer("bob");
        bob.writeSeat(0, "{\"userId\":\"bob\",\"isClosed\":false}");
        bob.writeSeat(3, "{\"userId\":\"ghost\",\"isClosed\":false}");

        enter();
        assertNotNull(awaitScript("AndroidHandler.OnInitRoomEnded()"));
        // The participant list is a JSON array inside a quoted JS string, hence the escaped
        // quotes; bob comes before alice.
        assertEquals("AndroidHandler.OnInitParticipants(\"room1\", \"[\\\"bob\\\",\\\"alice\\\"]\")",
                awaitScript("AndroidHandler.OnInitParticipants"));
        assertEquals(2, bridge.getClientRole());
        await(() -> ROOM.equals(activity.pushClient.session.channel));
        assertEquals("bob", seatOf(0));
        await(() -> bob.events.contains("joined:alice") && bob.events.contains("attr:seat3=null"));
        await(() -> seatOf(3) == null);

        Peer carol = new Peer("carol");
        assertEquals("AndroidHandler.OnMemberJoined(\"carol\")", awaitScript("AndroidHandler.OnMemberJoined"));
        // onlineStatus is keyed by the RTC uid as a string, not by the account name.
        await(() -> activity.pushClient.participants.onlineStatus.containsKey(String.valueOf(carol.engine.uid)));
    }

    /**
     * Carol sits in seat 5 and alice takes seat 1, moving to role 1. When carol leaves, the app
     * clears her seat, which bob sees. When alice changes room, bob sees her leave and her seat1
     * cleared, and alice is back at role 2. leaveRoom then clears the session, engine and RTM
     * channels.
     */
    @Test
    public void leavingClearsSeatAndStateWhileOthersSeeItAndReleaseTheLeaversSeat() throws Exception {
        Peer bob = new Peer("bob");
        Peer carol = new Peer("carol");
        carol.writeSeat(5, "{\"userId\":\"carol\",\"isClosed\":false}");
        enter();
        bridge.getMic(1);
        await(() -> "alice".equals(seatOf(1)) && bridge.getClientRole() == 1);

        carol.leave();
        assertEquals("AndroidHandler.OnMemberLeft(\"carol\")", awaitScript("AndroidHandler.OnMemberLeft"));
        await(() -> bob.events.contains("attr:seat5=null") && seatOf(5) == null);

        bridge.changeRoom("room2");
        assertNotNull(awaitScript("AndroidHandler.OnJoinChannelSuccess('room2')"));
        await(() -> bob.events.contains("left:alice") && bob.events.contains("attr:seat1=null"));
        assertEquals(2, bridge.getClientRole());
        assertEquals("room2", engine().channel);
        assertNull(seatOf(0));

        bridge.leaveRoom("room2");
        assertEquals(2, bridge.getClientRole());
        assertNull(activity.pushClient.session.channel);
        assertNull(engine().channel);
        assertNull(activity.pushClient.rtmManager.channel);
    }

    /**
     * onDestroy is called synchronously on the test thread, so a second thread calls
     * webClearLockNotify as the page would. It gives up once pushClient is null or after 200 tries
     * of 20 ms (about 4 s).
     */
    @Test
    public void onDestroyMutesLeavesAndReleases() throws Exception {
        Peer bob = new Peer("bob");
        enter();
        RtcEngine engine = engine();
        Thread pageAnswersWebClear = new Thread(() -> {
            for (int i = 0; i < 200 && activity.pushClient != null; i++) {
                bridge.webClearLockNotify();
                pause(20);
            }
        });
        pageAnswersWebClear.start();
        activity.onDestroy();
        pageAnswersWebClear.join();
        // Both the local microphone and every remote stream are muted before the engine leaves.
        assertTrue(engine.localMuted && engine.allRemoteMuted);
        assertNull(engine.channel);
        assertNull(activity.pushClient);
        assertNull(RtcManager.instance);
        await(() -> bob.events.contains("left:alice"));
    }

    /**
     * Points the room-token fetch at a local port where no token comes. The join then fails, and
     * neither the session nor the engine is left holding a channel.
     */
    @Test
    public void joinFailsWhenNoRoomTokenComes() {
        activity.pushClient.engineManager.tokenServer.baseUrl = "http://127.0.0.1:1";
        bridge.enterRoom(ROOM);
        assertEquals("AndroidHandler.OnJoinChannelFailure('room1')", awaitScript("AndroidHandler.OnJoinChannelFailure"));
        assertNull(activity.pushClient.session.channel);
        assertNull(engine().channel);
    }

    @Test
    public void joinFailsWhenTheMessagingLoginFails() {
        // Only the messaging token fetch is broken here; the voice channel still must not stay
        // joined.
        activity.pushClient.rtmManager.tokenClient.baseUrl = "http://127.0.0.1:1";
        bridge.enterRoom(ROOM);
        assertEquals("AndroidHandler.OnJoinChannelFailure('room1')", awaitScript("AndroidHandler.OnJoinChannelFailure"));
        assertNull(engine().channel);
    }

    @Test
    public void peerMessageWithNoRoomJoinedReachesThePage() {
        // Calls the client listener directly, as the SDK would for a message from a peer. The
        // third argument of the page call is empty because no room is joined.
        RtmManager rtm = activity.pushClient.rtmManager;
        rtm.clientListener.onMessageReceived(rtm.client.createMessage("hi"), "bob");
        assertEquals("AndroidHandler.OnAgoraMessageReceived('bob' , `hi` , '')", awaitScript("AndroidHandler.OnAgoraMessageReceived"));
    }

    /**
     * OnGetMicEnded(false) marks success, and OnGetMicEnded(true) marks a refused seat, as the
     * out-of-range cases show. getSeatIndex gives -1 for another room or for a user with no seat.
     * releaseMic empties the seat and returns the user to role 2.
     */
    @Test
    public void getMicTakesAnOpenSeatAndMakesTheUserBroadcaster() throws Exception {
        Peer bob = new Peer("bob");
        bob.writeSeat(0, "{\"userId\":\"bob\",\"isClosed\":false}");
        enter();
        await(() -> activity.pushClient.participants.onlineStatus.containsKey(String.valueOf(bob.engine.uid)));
        // bob holds seat 0 and is present, so seat 1 is the first empty one
        assertEquals(1, bridge.firstIndexOfEmptySeat());

        bridge.getMic(2);
        assertEquals("AndroidHandler.OnGetMicEnded(false)", awaitScript("AndroidHandler.OnGetMicEnded"));
        await(() -> bridge.getClientRole() == 1);
        await(() -> bob.events.contains("attr:seat2={\"userId\":\"alice\",\"isClosed\":false}"));
        assertEquals(2, bridge.getSeatIndex(ROOM, "alice"));
        assertEquals(0, bridge.getSeatIndex(ROOM, "bob"));
        assertEquals(-1, bridge.getSeatIndex("elsewhere", "alice"));

        bridge.releaseMic("alice");
        await(() -> seatOf(2) == null && bridge.getClientRole() == 2);
        assertEquals(-1, bridge.getSeatIndex(ROOM, "alice"));
    }

    /**
     * A seat index of -1 and one of 10 are both refused. A closed seat is refused too and leaves
     * the role at 2. openMic makes the seat empty again, so the same getMic then succeeds.
     */
    @Test
    public void getMicFailsOutOfRangeOrClosedAndOpenMicReopens() {
        enter();
        for (int seat : new int[] {-1, 10}) {
            // find returns the first match, so an older OnGetMicEnded must be cleared before each
            // new check.
            scripts.clear();
            bridge.getMic(seat);
            assertEquals("AndroidHandler.OnGetMicEnded(true)", awaitScript("AndroidHandler.OnGetMicEnded"));
        }
        bridge.closeMic(4);
        bridge.closeMic(0);
        await(() -> "null/closed".equals(seatOf(4)) && "null/closed".equals(seatOf(0)));
        assertEquals(1, bridge.firstIndexOfEmptySeat());   // a closed seat is not empty
        scripts.clear();
        bridge.getMic(4);
        assertEquals("AndroidHandler.OnGetMicEnded(true)", awaitScript("AndroidHandler.OnGetMicEnded"));
        assertEquals(2, bridge.getClientRole());

        bridge.openMic(4);
        await(() -> seatOf(4) == null);
        scripts.clear();
        bridge.getMic(4);
        assertEquals("AndroidHandler.OnGetMicEnded(false)", awaitScript("AndroidHandler.OnGetMicEnded"));
        await(() -> "alice".equals(seatOf(4)));
    }

    /**
     * Bob overwrites seat 0 with himself. The app sees its seat taken and drops both the bridge
     * role and the engine role to 2.
     */
    @Test
    public void losingTheSeatToAnotherUserReturnsToAudience() throws Exception {
        Peer bob = new Peer("bob");
        enter();
        bridge.getMic(0);
        await(() -> bridge.getClientRole() == 1);
        bob.writeSeat(0, "{\"userId\":\"bob\",\"isClosed\":false}");
        await(() -> "bob".equals(seatOf(0)) && bridge.getClientRole() == 2);
        assertEquals(2, engine().role);
    }

    /**
     * The page call wraps the text in backticks, so backticks in it are escaped and bob receives
     * the text as sent. A quote in bob's message is not escaped.
     */
    @Test
    public void roomMessagesReachSenderAndOthers() throws Exception {
        Peer bob = new Peer("bob");
        enter();
        bridge.sendMessage("hi `you`");
        // In the script itself this reads hi \`you\`, with each backtick escaped by a single
        // backslash.
        assertEquals("AndroidHandler.OnAgoraMessageReceived('alice' , `hi \\`you\\`` , 'room1')",
                awaitScript("AndroidHandler.OnAgoraMessageReceived"));
        await(() -> bob.events.contains("msg:alice:hi `you`"));

        scripts.clear();
        bob.channel.sendMessage(bob.client.createMessage("it's me"), null);
        assertEquals("AndroidHandler.OnAgoraMessageReceived('bob' , `it's me` , 'room1')",
                awaitScript("AndroidHandler.OnAgoraMessageReceived"));
    }

    /**
     * Bob and alice make 2. For room2, which the app has not joined, the listing fails with false
     * and null.
     */
    @Test
    public void countsAndListsParticipants() throws Exception {
        new Peer("bob");
        enter();
        bridge.countParticipants(ROOM);
        assertEquals("AndroidHandler.OnParticipantsCount(true, 'room1', 2)", awaitScript("AndroidHandler.OnParticipantsCount"));
        bridge.listParticipants(ROOM);
        assertEquals("AndroidHandler.OnListParticipants(true, \"room1\", \"[\\\"bob\\\",\\\"alice\\\"]\")",
                awaitScript("AndroidHandler.OnListParticipants"));
        scripts.clear();
        bridge.listParticipants("room2");
        assertEquals("AndroidHandler.OnListParticipants(false, 'room2', null)", awaitScript("AndroidHandler.OnListParticipants"));
    }

    /**
     * Alice first takes seat 0 so her engine broadcasts. micOff is seen by bob as
     * "muted:alice=true". The speaker calls set playback volume to 0 and back to 100.
     * setMuteTargetUserMic returns 0 for a known user and -1 for an unknown one.
     */
    @Test
    public void audioControlsDriveTheEngineAndVolumeReportsNameSpeakers() throws Exception {
        Peer bob = new Peer("bob");
        enter();
        bridge.getMic(0);
        await(() -> engine().role == 1);
        assertEquals(0, bridge.micOff());
        await(() -> bob.events.contains("muted:alice=true"));
        assertEquals(0, bridge.micOn());
        assertTrue(!engine().localMuted);
        assertEquals(0, bridge.speakerOff());
        assertEquals(0, engine().playbackVolume);
        assertEquals(0, bridge.speakerOn());
        assertEquals(100, engine().playbackVolume);

        // Raising bob's input level makes the app report bob as a speaker; the prefix includes bob
        // so that reports naming anyone else do not match.
        bob.engine.inputLevel = 120;
        assertEquals("AndroidHandler.OnAudioVolumeIndication(\"[\\\"bob\\\"]\")",
                awaitScript("AndroidHandler.OnAudioVolumeIndication(\"[\\\"bob"));
        assertEquals(0, bridge.setMuteTargetUserMic("bob", true));
        assertEquals(-1, bridge.setMuteTargetUserMic("nobody", true));
        // After the idle, the 600 ms wait and the clear, the scripts checked below hold only
        // reports made after bob was muted. None of them may name bob.
        idle();
        pause(600);
        idle();
        scripts.clear();
        engine().inputLevel = 200;
        assertNotNull(awaitScript("AndroidHandler.OnAudioVolumeIndication(\"[\\\"alice\\\"]\")"));
        for (String s : scripts) assertTrue(s, !s.contains("bob"));
    }

    @Test
    public void backgroundMusicIsMixedAndControlled() throws Exception {
        enter();
        // a picked song arrives as a content URI and is played from the file it resolves to
        Uri song = Uri.parse("content://media/external/audio/media/7");
        // The content resolver serves three bytes for the song URI.
        shadowOf(activity.getContentResolver()).registerInputStream(song, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        bridge.startAudioMixing(song.toString(), 30);
        await(() -> engine().mixingState == RtcEngine.MIXING_PLAYING && engine().mixingVolume == 30);
        // The engine plays a real file that exists on disk, not the content URI.
        assertTrue(engine().mixingPath, new File(engine().mixingPath).isFile());
        bridge.pauseAudioMixing();
        await(() -> engine().mixingState == RtcEngine.MIXING_PAUSED);
        bridge.resumeAudioMixing();
        await(() -> engine().mixingState == RtcEngine.MIXING_PLAYING);
        bridge.adjustAudioMixingVolume(55);
        await(() -> engine().mixingVolume == 55);
        bridge.stopAudioMixing();
        await(() -> engine().mixingState == RtcEngine.MIXING_STOPPED);
    }

    @Test
    public void expiringTokensAreRenewedFromTheTokenServer() {
        // Set before enter, so both tokens issued on entry live 3 s. The renewed ones must arrive
        // within await's 5 s limit.
        AgoraCloud.tokenTtlMillis = 3000;
        enter();
        String roomToken = engine().token;
        String userToken = activity.pushClient.rtmManager.client.token;
        await(() -> !roomToken.equals(engine().token));
        // valid returns non-null for a token that checks out as an RTC token for alice in room1.
        assertNotNull(AgoraCloud.valid(engine().token, "rtc", "alice", ROOM));
        await(() -> !userToken.equals(activity.pushClient.rtmManager.client.token));
        assertTrue(activity.pushClient.rtmManager.loggedIn);
    }
}

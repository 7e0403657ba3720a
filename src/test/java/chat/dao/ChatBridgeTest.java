/*
 * Covers the chat cache calls the page makes on the bridge: messages, rooms and per-room settings,
 * all stored in the app's Realm. Each test gives a fresh MainActivity a RecordingPage, so any
 * script the bridge sends, such as the out-of-storage notice, is captured. Free space comes from
 * ShadowStatFs on the data directory. setUp registers 2 GB, and one test drops it below the write
 * threshold. Inputs are JSON built by the helpers below. Reads are parsed with Gson into id lists,
 * so each assertion checks order as well as content.
 */
package chat.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import app.billing.AndWebViewJsInterface;
import app.billing.RecordingPage;
import chat.model.ChatFriendDto;
import chat.model.ChatRoomSetting;
import chat.model.ChatSettingDto;

import com.google.gson.Gson;
import com.peldevan.MainActivity;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The page's chat cache calls, run through the MyAndroid bridge on the app's own Realm store. */
@RunWith(RobolectricTestRunner.class)
public class ChatBridgeTest {
    private MainActivity activity;
    private AndWebViewJsInterface bridge;
    private List<String> scripts;

    @Before
    public void setUp() {
        freeBlocks(1 << 19); // 2 GB of 4 KB blocks
        // Built without setup(), so no lifecycle callbacks run before the bridge is made.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.mIsWebLoaded = true;
        RecordingPage page = new RecordingPage(activity);
        activity.mWebView = page;
        scripts = page.scripts;
        bridge = new AndWebViewJsInterface(activity);
    }

    private static void freeBlocks(int blocks) {
        // Total is fixed at 1,048,576 blocks. Free and available are both set to blocks, so
        // whichever one the app reads agrees.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, blocks, blocks);
    }

    /** A message as the page sends it: ts is the DTO's updatedAt, the updatedAt column its version. */
    private static String msg(String id, String otherId, long ts, long version, Long deletedAt) {
        // uid is always "u" and key is "text " plus the id. A null deletedAt is written as JSON
        // null, because concatenating a null Long gives "null".
        return "{\"id\":\"" + id + "\",\"uid\":\"u\",\"otherId\":\"" + otherId + "\",\"updatedAt\":" + ts
                + ",\"version\":" + version + ",\"key\":\"text " + id + "\",\"deletedAt\":" + deletedAt + "}";
    }

    private static String room(String id, String uid, String otherId, long rank, Long createdAt) {
        // As the tests use them, rank orders rooms and is what getLastRoomUpdatedAt reports (r3
        // with 300 gives 300). createdAt acts as the room's cleared time, and null means it was
        // never cleared.
        return "{\"id\":\"" + id + "\",\"uid\":\"" + uid + "\",\"otherId\":\"" + otherId + "\",\"rank\":" + rank
                + ",\"createdAt\":" + createdAt + ",\"count\":2}";
    }

    /**
     * Passing the text "null" as an item puts a JSON null element into the array.
     */
    private static String array(String... items) {
        return "[" + String.join(",", items) + "]";
    }

    /**
     * Always reads for uid "u" and keeps the bridge's order.
     */
    private List<String> messages(String otherId, int count, long cursor) {
        ChatSettingDto[] found = new Gson().fromJson(bridge.getMessages("u", otherId, count, cursor), ChatSettingDto[].class);
        return Arrays.stream(found).map(m -> m.id).collect(Collectors.toList());
    }

    private List<String> rooms(String uid, int count, long cursor) {
        ChatFriendDto[] found = new Gson().fromJson(bridge.getRooms(uid, count, cursor), ChatFriendDto[].class);
        return Arrays.stream(found).map(r -> r.id).collect(Collectors.toList());
    }

    @Test
    public void messagesAreStoredReadNewestFirstAndDeleted() {
        // Three messages for "o" and one for "p".
        bridge.upsertMessages(array(msg("a", "o", 100, 1000, null), msg("b", "o", 200, 2000, null),
                msg("c", "o", 300, 3000, null), msg("x", "p", 400, 4000, null)));

        assertEquals(Arrays.asList("c", "b", "a"), messages("o", 10, Long.MAX_VALUE));
        ChatSettingDto first = new Gson().fromJson(bridge.getMessages("u", "o", 1, Long.MAX_VALUE), ChatSettingDto[].class)[0];
        assertEquals("text c", first.key);
        assertEquals(300, first.updatedAt);
        assertEquals(3000, first.version);
        // getLastMessageTs is the highest ts (300) and getLastMessageUpdatedAt the highest version
        // (3000).
        assertEquals(300, bridge.getLastMessageTs("u", "o"));
        assertEquals(3000, bridge.getLastMessageUpdatedAt("u", "o"));

        bridge.deleteMessage("c");
        assertEquals(Arrays.asList("b", "a"), messages("o", 10, Long.MAX_VALUE));

        // clears the pair's messages whose updatedAt is up to the cleared time, and only that pair's
        bridge.deleteMessages("u", "o", 1000);
        // The bound is inclusive and compares the version: "a" at 1000 goes, "b" at 2000 stays.
        assertEquals(Arrays.asList("b"), messages("o", 10, Long.MAX_VALUE));
        assertEquals(Arrays.asList("x"), messages("p", 10, Long.MAX_VALUE));
        // A pair with no messages gives -1 for both.
        assertEquals(-1, bridge.getLastMessageTs("u", "none"));
        assertEquals(-1, bridge.getLastMessageUpdatedAt("u", "none"));
    }

    @Test
    public void messagesPageByCursorAndCount() {
        bridge.upsertMessages(array(msg("m1", "o", 100, 1, null), msg("m2", "o", 200, 2, null),
                msg("m3", "o", 300, 3, null), msg("m4", "o", 400, 4, null), msg("m5", "o", 500, 5, null)));

        // The cursor excludes its own ts. Cursor 400 skips m4 and returns m3 and m2; cursor 100
        // leaves nothing older.
        assertEquals(Arrays.asList("m5", "m4"), messages("o", 2, Long.MAX_VALUE));
        assertEquals(Arrays.asList("m3", "m2"), messages("o", 2, 400));
        assertEquals(Arrays.asList("m1"), messages("o", 2, 200));
        assertEquals(Arrays.asList(), messages("o", 2, 100));
    }

    @Test
    public void upsertReplacesByIdAndDeletedAtRemoves() {
        bridge.upsertMessages(array(msg("a", "o", 100, 1, null), msg("b", "o", 200, 2, null)));
        // Re-sending "a" with ts 300 replaces the stored row, putting it ahead of "b" at 200.
        bridge.upsertMessages(array(msg("a", "o", 300, 3, null)));
        assertEquals(Arrays.asList("a", "b"), messages("o", 10, Long.MAX_VALUE));

        // a deleted message is removed, and one the store never had is not stored
        bridge.upsertMessages(array(msg("b", "o", 200, 4, 4L), msg("c", "o", 250, 5, 5L), msg("d", "o", 260, 6, null)));
        // "b" goes, "c" is never stored, and "d" is added.
        assertEquals(Arrays.asList("a", "d"), messages("o", 10, Long.MAX_VALUE));
    }

    @Test
    public void failedBatchIsRolledBack() throws Exception {
        bridge.upsertMessages(array(msg("a", "o", 100, 1, null)));
        // "a" is deleted inside the transaction, then the batch fails on its null element
        bridge.upsertMessages(array(msg("a", "o", 100, 2, 2L), msg("b", "o", 200, 2, null), "null"));
        // The batch commits all or nothing, so neither the deletion of "a" nor the insert of "b"
        // survives.
        assertEquals(Arrays.asList("a"), messages("o", 10, Long.MAX_VALUE));

        // the failed write is over: another thread may write
        Thread writer = new Thread(() -> bridge.upsertMessages(array(msg("c", "o", 300, 3, null))));
        writer.start();
        writer.join(10000);
        assertEquals(Arrays.asList("c", "a"), messages("o", 10, Long.MAX_VALUE));
    }

    @Test
    public void roomsAreStoredReadNewestFirstAndDeleted() {
        bridge.upsertRooms(array(room("r1", "u", "o1", 100, null), room("r2", "u", "o2", 200, null),
                room("r3", "u", "o3", 300, null), room("s1", "v", "o1", 400, null)));

        // Only uid "u" rooms, newest rank first, at most 2.
        assertEquals(Arrays.asList("r3", "r2"), rooms("u", 2, Long.MAX_VALUE));
        // Cursor 300 excludes r3 itself.
        assertEquals(Arrays.asList("r2", "r1"), rooms("u", 10, 300));
        assertEquals(300, bridge.getLastRoomUpdatedAt("u"));
        // A uid with no rooms gives -1.
        assertEquals(-1, bridge.getLastRoomUpdatedAt("nobody"));

        // deleting a never-cleared room clears its messages up to the room's update time and its settings
        bridge.upsertMessages(array(msg("old", "o3", 250, 250, null), msg("new", "o3", 350, 350, null)));
        bridge.setRoomSetting("u", "o3", "mute", "true");
        // r3's update time is 300, so "old" (version 250) goes and "new" (350) stays. The mute
        // setting goes as well, while uid "v" rooms are untouched.
        bridge.deleteRoom("u", "o3");
        assertEquals(Arrays.asList("r2", "r1"), rooms("u", 10, Long.MAX_VALUE));
        assertEquals(Arrays.asList("new"), messages("o3", 10, Long.MAX_VALUE));
        assertNull(bridge.getRoomSetting("u", "o3", "mute"));
        assertEquals(Arrays.asList("s1"), rooms("v", 10, Long.MAX_VALUE));
    }

    @Test
    public void upsertRoomsFollowsTheClearedTime() {
        bridge.upsertMessages(array(msg("a1", "a", 100, 100, null), msg("a2", "a", 300, 300, null),
                msg("b1", "b", 100, 100, null)));

        // cleared before the last update: messages up to the cleared time go, the room stays;
        // never cleared: stored as it is
        bridge.upsertRooms(array(room("ra", "u", "a", 400, 150L), room("rb", "u", "b", 500, null)));
        assertEquals(Arrays.asList("rb", "ra"), rooms("u", 10, Long.MAX_VALUE));
        assertEquals(Arrays.asList("a2"), messages("a", 10, Long.MAX_VALUE));
        assertEquals(Arrays.asList("b1"), messages("b", 10, Long.MAX_VALUE));

        // the last ts / updatedAt only count messages after the room's cleared time
        bridge.upsertMessages(array(msg("a0", "a", 120, 140, null)));
        // rc is cleared at 1000. c1 is stored and readable, but both its ts 500 and its version
        // 900 are below 1000, so the last ts and updatedAt are -1.
        bridge.upsertRooms(array(room("rc", "u", "c", 2000, 1000L)));
        bridge.upsertMessages(array(msg("c1", "c", 500, 900, null)));
        assertEquals(Arrays.asList("c1"), messages("c", 10, Long.MAX_VALUE));
        assertEquals(-1, bridge.getLastMessageTs("u", "c"));
        assertEquals(-1, bridge.getLastMessageUpdatedAt("u", "c"));

        // cleared at or after its last update: removed with its messages up to the stored cleared time
        bridge.upsertRooms(array(room("ra", "u", "a", 400, 400L)));
        assertEquals(Arrays.asList("rc", "rb"), rooms("u", 10, Long.MAX_VALUE));
        assertEquals(Arrays.asList("a2"), messages("a", 10, Long.MAX_VALUE));
    }

    @Test
    public void roomSettingsAreUpsertedByKey() {
        assertNull(bridge.getRoomSetting("u", "o", "mute"));
        // Writing "mute" again replaces its value, and "pin" is a separate key.
        bridge.setRoomSetting("u", "o", "mute", "{\"on\":true}");
        bridge.setRoomSetting("u", "o", "pin", "1");
        bridge.setRoomSetting("u", "o", "mute", "{\"on\":false}");

        assertEquals("{\"on\":false}", bridge.getRoomSetting("u", "o", "mute"));
        assertEquals("1", bridge.getRoomSetting("u", "o", "pin"));
        assertNull(bridge.getRoomSetting("u", "other", "mute"));

        // a plain instance, built and filled by ordinary code, is saved like the bridge's own
        ChatRoomSetting plain = new ChatRoomSetting();
        // buildPrimaryKey gives the same key the bridge used for "pin", so this save overwrites
        // "1" with "2".
        plain.setId(ChatRoomSetting.buildPrimaryKey("u", "o", "pin"));
        plain.setJsonValue("2");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new SaveSettingTransaction(null, plain));
        realm.close();
        assertEquals("2", bridge.getRoomSetting("u", "o", "pin"));
    }

    @Test
    public void outOfStorageWritesNothingAndTellsThePageOnce() {
        // Each of the three writes does nothing below the threshold.
        freeBlocks(7324); // 29,999,104 bytes, under 30 MB
        bridge.upsertMessages(array(msg("a", "o", 100, 1, null)));
        bridge.upsertRooms(array(room("r", "u", "o", 100, null)));
        bridge.setRoomSetting("u", "o", "mute", "true");
        // Idling the main looper lets a notice posted there be recorded before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(), messages("o", 10, Long.MAX_VALUE));
        assertEquals(Arrays.asList(), rooms("u", 10, Long.MAX_VALUE));
        assertNull(bridge.getRoomSetting("u", "o", "mute"));
        // Three refused writes produce exactly one notice.
        assertEquals(Arrays.asList("AndroidHandler.OnOutOfStorageSpace()"), scripts);

        // The threshold lies between 29,999,104 and 30,003,200 bytes. A successful write sends no
        // script, so the count stays at 1.
        freeBlocks(7325); // 30,003,200 bytes
        bridge.upsertMessages(array(msg("a", "o", 100, 1, null)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a"), messages("o", 10, Long.MAX_VALUE));
        assertEquals(1, scripts.size());
    }

    @Test
    public void committedDataOutlivesTheInstanceAndIsKeptInTheFilesDir() throws Exception {
        bridge.upsertMessages(array(msg("kept", "o", 100, 1, null)));

        Realm realm = Realm.getDefaultInstance();
        try {
            // A stored message's id is the record's _id field.
            assertEquals(1, realm.where(chat.model.ChatSettingRecord.class).equalTo("_id", "kept").findAll().size());
        } finally {
            realm.close();
        }

        // a restarted app initialises Realm again and builds a new bridge over the same files
        Realm.init(RuntimeEnvironment.getApplication());
        AndWebViewJsInterface restarted = new AndWebViewJsInterface(activity);
        assertTrue(restarted.getMessages("u", "o", 10, Long.MAX_VALUE).contains("\"kept\""));
        boolean onDisk = false;
        for (File file : Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath()).map(p -> p.toFile()).collect(Collectors.toList())) {
            // Reads each regular file under the files dir as UTF-8 text and looks for the quoted
            // id.
            onDisk |= file.isFile() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"kept\"");
        }
        assertTrue(onDisk);
    }
}

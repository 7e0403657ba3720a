/*
 * Robolectric tests of the app storage reached through the page bridge: items are written as files
 * named by their key, reads come back as OnAppStorageRead scripts tagged with the request number,
 * damaged or vanished files read as null, startup orders and caps the item list, and room removal
 * matches a user pair.
 */
package app.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest extends MediaTestBase {

    private File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    @Test
    public void setGetListAndRemoveThroughTheBridge() throws Exception {
        String key = "bmd_1_2_room_user_a";
        String value = "it's café\n안녕";   // quote, line break and non-ASCII text
        bridge.setItemAppStorage(key, value);
        bridge.setItemAppStorage(key, "other");   // duplicate key: ignored
        drainStorage();

        // A stored file is an 8-byte CRC32 of the UTF-8 value, read here as a big-endian long,
        // followed by the UTF-8 bytes themselves.
        byte[] bytes = Files.readAllBytes(file(key).toPath());
        CRC32 crc = new CRC32();
        crc.update(value.getBytes(StandardCharsets.UTF_8));
        assertEquals(crc.getValue(), ByteBuffer.wrap(bytes, 0, 8).getLong());
        assertArrayEquals(value.getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(bytes, 8, bytes.length));

        bridge.getItemAppStorage(key, 7);
        drainStorage();
        // The value arrives JSON-quoted: the apostrophe and non-ASCII text stay as they are and
        // the line break becomes \n.
        assertEquals("AndroidHandler.OnAppStorageRead(7,\"it's café\\n안녕\")", awaitScript("AndroidHandler.OnAppStorageRead(7"));
        bridge.getItemAppStorage("unknown", 8);
        // A missing key reads as null, written after a comma and a space.
        assertEquals("AndroidHandler.OnAppStorageRead(8, null)", awaitScript("AndroidHandler.OnAppStorageRead(8"));

        JSONArray list = new JSONArray(bridge.listItemAppStorage());
        assertTrue(list.toString().contains("\"" + key + "\""));

        bridge.removeItemAppStorage(key);
        drainStorage();
        assertFalse(file(key).exists());
        bridge.getItemAppStorage(key, 9);
        assertEquals("AndroidHandler.OnAppStorageRead(9, null)", awaitScript("AndroidHandler.OnAppStorageRead(9"));
    }

    @Test
    public void badChecksumOrMissingFileReadsNull() throws Exception {
        bridge.setItemAppStorage("bmd_1_2_a_b_c", "payload");
        bridge.setItemAppStorage("bmd_1_2_a_b_d", "payload");
        drainStorage();
        try (RandomAccessFile f = new RandomAccessFile(file("bmd_1_2_a_b_c"), "rw")) {
            // Offset 9 is the second payload byte, so the stored checksum no longer matches the
            // content.
            f.seek(9);
            f.write('X');
        }
        assertTrue(file("bmd_1_2_a_b_d").delete());

        bridge.getItemAppStorage("bmd_1_2_a_b_c", 1);
        bridge.getItemAppStorage("bmd_1_2_a_b_d", 2);
        drainStorage();
        drainStorage();
        assertEquals("AndroidHandler.OnAppStorageRead(1, null)", awaitScript("AndroidHandler.OnAppStorageRead(1"));
        assertEquals("AndroidHandler.OnAppStorageRead(2, null)", awaitScript("AndroidHandler.OnAppStorageRead(2"));
        // A read that fails the checksum deletes the file, and both failed keys leave itemNames.
        assertFalse(file("bmd_1_2_a_b_c").exists());
        assertFalse(activity.mSessionHelper.itemNames.contains("bmd_1_2_a_b_c"));
        assertFalse(activity.mSessionHelper.itemNames.contains("bmd_1_2_a_b_d"));
    }

    @Test
    public void startListsOldestFirstAndEvictsOldestBmdAt500() throws Exception {
        // Files already present are counted so the total is exactly 500: the existing ones,
        // "plain", and 499 minus existing bmd_ files.
        int existing = activity.fileList().length;
        writeRaw("plain", 1000L);    // oldest, but not a bmd_ item: sorts last
        for (int i = existing + 1; i < 500; i++) {
            // Larger i means an older time: i=499 gets 1,000,000 + 101*1000 = 1,101,000 ms and
            // i=498 gets 1,102,000 ms, so bmd_499 is the oldest bmd_ item.
            writeRaw("bmd_" + i + "_0_a_b_c", 1_000_000L + (600 - i) * 1000L);
        }
        AppStorage storage = new AppStorage(activity, activity.mPermissionHelper);
        activity.mSessionHelper = storage;
        assertEquals(500, storage.itemNames.size());
        assertEquals("bmd_499_0_a_b_c", storage.itemNames.get(0));
        assertEquals("plain", storage.itemNames.lastElement());

        // A 501st item evicts the oldest bmd_ item only; "plain" survives though its time of 1000
        // ms is older still.
        bridge.setItemAppStorage("bmd_new_0_a_b_c", "v");
        drainStorage();
        assertEquals(500, storage.itemNames.size());
        assertFalse(file("bmd_499_0_a_b_c").exists());
        assertTrue(file("bmd_498_0_a_b_c").exists());
        assertTrue(file("plain").exists());
        assertTrue(file("bmd_new_0_a_b_c").exists());
    }

    @Test
    public void removeRoomItemsMatchesThePairInEitherOrder() throws Exception {
        // Removal matches A and B as the fourth and fifth fields in either order; bmd_x_6_A_B_z
        // has A and B in those places but x where the others have a number, and is kept, as is the
        // prefixless A_B.
        String[] names = {"bmd_1_2_A_B_x", "bmd_3_4_B_A_y", "bmd_5_6_A_C_z", "bmd_x_6_A_B_z", "A_B"};
        for (String n : names) {
            bridge.setItemAppStorage(n, "v");
        }
        drainStorage();
        bridge.removeRoomItemsAppStorage("A", "B");
        drainStorage();
        assertFalse(file("bmd_1_2_A_B_x").exists());
        assertFalse(file("bmd_3_4_B_A_y").exists());
        assertTrue(file("bmd_5_6_A_C_z").exists());
        assertTrue(file("bmd_x_6_A_B_z").exists());
        assertTrue(file("A_B").exists());

        bridge.setItemAppStorage("bmd_1_2_A_B_x", "again");   // a removed key can be written anew
        drainStorage();
        bridge.getItemAppStorage("bmd_1_2_A_B_x", 55);
        assertEquals("AndroidHandler.OnAppStorageRead(55,\"again\")", awaitScript("AndroidHandler.OnAppStorageRead(55"));
    }

    private void writeRaw(String name, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(new byte[8]);
        }
        // Fails the test if the time cannot be set, since the ordering test depends on it.
        assertTrue(file(name).setLastModified(modified));
    }
}

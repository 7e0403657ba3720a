/*
 * Writes one item to an app-private file, replacing any existing content. The file holds an 8-byte
 * big-endian CRC32 of the UTF-8 bytes followed by those bytes, the layout ReadItemTask checks.
 * Failures are reported and logged, and the stream is closed; itemNames is not updated here.
 */
package app.billing;

import android.content.Context;
import android.util.Log;

import app.crashreport.CrashReporter;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class WriteItemTask implements Runnable {
    public final AppStorage storage;
    public final String content;
    public final String fileName;

    public WriteItemTask(final AppStorage storage, final String content, final String fileName) {
        this.storage = storage;
        this.content = content;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        FileOutputStream fos = null;
        try {
            byte[] contentBinary = content.getBytes(StandardCharsets.UTF_8);
            fos = storage.context.openFileOutput(fileName, Context.MODE_PRIVATE);

            storage.crc.reset();
            storage.crc.update(contentBinary);
            long crcValue = storage.crc.getValue();
            // 8-byte big-endian CRC header
            byte[] checksum = new byte[8];
            // Fills the array from the last byte upward. Example: CRC 0x12345678 yields 00 00 00
            // 00 12 34 56 78.
            for (int i = 7; i >= 0; i--) {
                checksum[i] = (byte) (crcValue & 0xffL);
                crcValue >>= 8;
            }
            fos.write(checksum);
            fos.write(contentBinary);
            fos.close();
        } catch(Exception e){
            CrashReporter.recordException(e);
            Log.e("[BRBR] BAppStorage", "[setItem] exception while writing file:" + e);
            e.printStackTrace();
            try {
                if (fos != null) fos.close();
            } catch (Exception ignored) {
            }
        }
    }

}

/*
 * Reads one stored item on the storage thread and checks its CRC header. The text goes to the page
 * through AndroidHandler.OnAppStorageRead with the caller's callbackId. A checksum mismatch
 * deletes the file through removeItem. Any exception, including a missing file, drops only the
 * name from itemNames. In both cases the page receives null.
 */
package app.billing;

import android.util.Log;

import app.crashreport.CrashReporter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

public class ReadItemTask implements Runnable {
    public final AppStorage storage;
    public final String fileName;
    public final int callbackId;

    public ReadItemTask(final AppStorage storage, final String fileName, final int callbackId) {
        this.storage = storage;
        this.fileName = fileName;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        FileInputStream fis = null;
        ByteArrayOutputStream byteStream = null;
        try {
            fis = storage.context.openFileInput(fileName);
            byteStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[BUF_SIZE];
            byte[] checksumBuffer = new byte[8];
            // Takes the eight header bytes written by WriteItemTask; the rest of the stream is the
            // payload.
            fis.read(checksumBuffer, 0, 8);
            // 8-byte big-endian CRC header
            long checksum = 0L;
            // Example: bytes 00 00 00 00 12 34 56 78 give 0x12345678. The mask stops sign
            // extension of bytes of 0x80 or above.
            for (int i = 0; i < 8; i++) {
                checksum = checksum << 8 | checksumBuffer[i] & 0xff;
            }

            int len;
            while ((len = fis.read(buffer, 0, BUF_SIZE)) != -1)
            {
                byteStream.write(buffer, 0, len);
            }
            byteStream.flush();

            byte[] data = byteStream.toByteArray();
            // The checksum covers only the payload after the header.
            storage.crc.reset();
            storage.crc.update(data);
            if (storage.crc.getValue() != checksum) {
                Log.d("[BRBR] BAppStorage", "[getItem] CRC is wrong. Broken file.");
                // ファイルを削除、ファイル名をキャッシュから削除する。
                storage.removeItem(fileName);

                String script = "AndroidHandler.OnAppStorageRead(" + this.callbackId + ", null)";
                storage.activity.evaluateScript(script, false);
            } else {
                String str = new String(data, StandardCharsets.UTF_8);

                // JSONObject.quote turns the text into a quoted, escaped string literal, so quotes
                // or newlines in stored data cannot break the script.
                String script = "AndroidHandler.OnAppStorageRead(" + this.callbackId + "," + JSONObject.quote(str) + ")";
                Log.d("[BRBR] BAppStorage", "[getItem]" + script);
                storage.activity.evaluateScript(script, false);
            }

        } catch (Exception e) {
            CrashReporter.recordException(e);
            // ファイルが存在しない場合も例外がここでキャッチされます。
            Log.d("[BRBR] BAppStorage", "[getItem] Exception while reading file:" + e);
            // 存在するという情報を削除するだけでよい
            storage.itemNames.removeElement(fileName);
            String script = "AndroidHandler.OnAppStorageRead(" + this.callbackId + ", null)";
            storage.activity.evaluateScript(script, false);
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) fis.close();
                if (byteStream != null) byteStream.close();
            } catch (Exception e) {
                CrashReporter.recordException(e);
            }
        }
    }
    private static final int BUF_SIZE = 16 * 1024;


}

/*
 * Keeps an in-memory list of the app's private file names together with a dedicated background
 * thread for file work. The constructor starts the HandlerThread, then lists the files directory
 * and fills itemNames in FileAgeComparator order: bmd_ files first, oldest first, then all other
 * names. removeItem updates the list under the object lock at once and deletes the file later on
 * the storage thread. dispose stops that thread and nulls handler, so removeItem must not run
 * afterwards.
 */
package app.billing;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.peldevan.MainActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class AppStorage implements PermissionRequester.PermissionCallback {
    public MainActivity activity;
    public Context context;

    public HandlerThread storageThread = null;
    public Handler handler = null;

    public Vector<String> itemNames = new Vector<>();
    /**
     * Matches bmd_ names with two numeric fields followed by three underscore-separated text
     * fields, such as bmd_12_3_a_b_c.
     */
    public static Pattern bmdNamePattern = Pattern.compile("^bmd_(\\d+)_(\\d+)_(.+)_(.+)_(.+)");

    /**
     * One checksum object shared by ReadItemTask and WriteItemTask, each of which resets it before
     * use. Tasks using it must run one at a time.
     */
    public CRC32 crc;

    public AppStorage(final MainActivity activity, PermissionRequester permissionRequester) {
        this.activity = activity;
        context = activity;

        crc = new CRC32();

        storageThread = new HandlerThread("BAppStorageThread");
        storageThread.start();
        handler = new Handler(storageThread.getLooper());

        final String[] list = context.fileList();
        final File[] files = (list == null) ? new File[0] : new File[list.length];
        if (list != null) {
            for(int i = 0; i < list.length; i++) {
                files[i] = new File(context.getFilesDir(), list[i]);
            }
        }
        Log.d("[BRBR] BAppStorage", "Get init list length:" + list.length);
        Arrays.sort(files, new FileAgeComparator(this));
        for(int i = 0; i < files.length; i++) {
            Log.d("[BRBR] BAppStorage", "[" + (i + 1) + "] " + files[i].getName());
            itemNames.addElement(files[i].getName());
        }
    }

    @Override
    public void finalize() throws Throwable
    {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * quitSafely is called from a short-lived separate thread and lets messages already queued run
     * first. Because both fields are nulled, a second call does nothing.
     */
    synchronized public void dispose() {

        if (storageThread != null) {
            final HandlerThread thread = this.storageThread;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    thread.quitSafely();
                }
            }, "AppStorageDisposeThread");
            t.start();
        }

        storageThread = null;
        handler = null;
    }
    @Override
    public void onResult(int request,boolean result){}


    public void removeItem(final String file) {

        synchronized (this) {
            Log.d("[BRBR] BAppStorage", "[removeItem]:" + file);
            itemNames.removeElement(file);
        }

        handler.post(new Runnable() {
            public void run() {
                boolean result = context.deleteFile(file);
                Log.d("[BRBR] BAppStorage", "[removeItem]: delete result = " + result);
            }
        });
    }
}

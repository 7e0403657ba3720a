/*
 * Deletes a batch of app-private files by name. The names whose deletion fails are collected only
 * to log how many failed out of the total. Unlike removeItem, it leaves itemNames untouched.
 */
package app.billing;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RemoveRoomItemsTask implements Runnable {
    public final AppStorage storage;
    public final List fileNames;

    public RemoveRoomItemsTask(AppStorage storage, List fileNames) {
        this.storage = storage;
        this.fileNames = fileNames;
    }

    @Override
    public void run() {
        List listCannotDelete = new ArrayList();

        for (Object obj: fileNames) {
            // Each element must be a String, or the cast throws.
            String fn = (String) obj;
            boolean result = storage.context.deleteFile(fn);
            if (!result) {
                listCannotDelete.add(fn);
            }
        }
        if (listCannotDelete.isEmpty()) {
            Log.d("[BRBR] BAppStorage", "[removeRoomItems] completed. count=" + fileNames.size());
        } else {
            Log.d("[BRBR] BAppStorage", "[removeRoomItems] completed. failed=" + listCannotDelete.size() + " / total=" + fileNames.size());
        }
    }

}

/*
 * Realm helpers that delete chat setting rows and friend rows, plus a one-shot out-of-storage
 * signal and a free-space check. The delete methods need an open Realm write transaction, which
 * the Transaction classes in this package supply by calling them from execute.
 */
package chat.dao;

import android.os.Environment;
import android.os.StatFs;

import chat.model.ChatFriendRecord;
import chat.model.ChatSettingRecord;

import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmQuery;

public class ChatDao {
    /**
     * Set on the first notifyOutOfStorage call; nothing in this class clears it.
     */
    public boolean outOfStorageNotified = false;
    public OutOfStorageListener listener = null;

    public Gson gson = new Gson();

    public void clearById(Realm realm, String id) {
        realm.where(ChatSettingRecord.class).equalTo("_id", id).findAll().deleteAllFromRealm();
    }

    public void removeStaleSettings(Realm realm, String uid, String otherId, long updatedAt) {
        RealmQuery<ChatSettingRecord> query = realm.where(ChatSettingRecord.class);
        query.equalTo("uid", uid);
        query.equalTo("otherId", otherId);
        // The cutoff is inclusive: with updatedAt 1000, rows at 1000 and 999 are deleted and a row
        // at 1001 stays.
        query.lessThanOrEqualTo("updatedAt", updatedAt);
        query.findAll().deleteAllFromRealm();
    }

    public void removeFriend(Realm realm, String uid, String otherId) {
        RealmQuery<ChatFriendRecord> query = realm.where(ChatFriendRecord.class);
        query.equalTo("uid", uid);
        query.equalTo("otherId", otherId);
        ChatFriendRecord chatRoom = query.findFirst();

        // Without a matching friend row, neither settings nor the friend are deleted.
        if (chatRoom != null) {
            // The cutoff must be read before deleteFromRealm, since a deleted Realm object can no
            // longer be read; createdAt wins and rank fills in when it is null.
            Long updatedAt = chatRoom.getCreatedAt();
            if (updatedAt == null)
                updatedAt = chatRoom.getRank();

            // do the ChatSettingRecord cleanup
            removeStaleSettings(realm, uid, otherId, updatedAt);

            // delete the room itself from the realm
            chatRoom.deleteFromRealm();
        }
    }

    /**
     * Returns createdAt, or -1 when there is no record or createdAt is null. Unlike removeFriend,
     * this does not fall back to rank.
     */
    public final long getUpdatedAt(Realm realm, String uid, String otherId) {
        RealmQuery<ChatFriendRecord> query = realm.where(ChatFriendRecord.class);
        query.equalTo("uid", uid);
        query.equalTo("otherId", otherId);
        ChatFriendRecord chatRoom = query.findFirst();

        if (chatRoom != null && chatRoom.getCreatedAt() != null)
            return chatRoom.getCreatedAt();

        return -1L;
    }

    public interface OutOfStorageListener {
        // lets the web page know through AndroidHandler.OnOutOfStorageSpace()
        void OnOutOfStorageSpace();
    }

    public final void notifyOutOfStorage() {
        if (outOfStorageNotified)
            return;

        // The flag is set before the listener check, so a call made while listener is null still
        // uses up the one notification.
        outOfStorageNotified = true;
        if (listener != null)
            listener.OnOutOfStorageSpace();
    }

    public final void checkStorageSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Free bytes are block size times available blocks, e.g. 4096 × 7000 = 28,672,000, which
        // is below the limit and throws.
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        // less than about 30 MB left
        if (bytesAvailable < 30000000L) {
            throw new OutOfMemoryError();
        }
    }
}

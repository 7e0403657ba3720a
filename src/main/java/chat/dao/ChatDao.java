package chat.dao;

import android.os.Environment;
import android.os.StatFs;

import chat.model.ChatFriendRecord;
import chat.model.ChatSettingRecord;

import d.c.c.j_2;

import app.message.a0;
import app.message.b0;
import app.message.d0;
import app.message.g_2;
import g.a.o0.n;
import g.a.o0.p;
import g.a.o0.r;
import g.a.o0.u.c_2;
import g.a.o0.w.a_2;
import app.message.q;
import app.message.x;

import io.realm.RealmFieldType;
import io.realm.RealmQuery;
import io.realm.internal.OsResults;
import io.realm.internal.Table;
import io.realm.internal.TableQuery;
import io.realm.internal.core.DescriptorOrdering;

public class ChatDao {
    public boolean outOfStorageNotified = false;
    public OutOfStorageListener listener = null;

    public j_2 gson = new j_2();

    /**
     * Builds a case-sensitive equality query on the "_id" string of ChatSettingRecord and clears
     * every match. Zero matches changes nothing.
     */
    public void clearById(q realm, String id) {
        realm.L();
        DescriptorOrdering ordering = new DescriptorOrdering();
        boolean isModel = x.class.isAssignableFrom(ChatSettingRecord.class);
        a0 schema;
        TableQuery query;
        if (!isModel) {
            schema = null;
            query = null;
        } else {
            schema = realm.j.b(ChatSettingRecord.class);
            Table table = schema.c;
            long nativeWhere = table.nativeWhere(table.b);
            query = new TableQuery(table.c, table, nativeWhere);
        }
        g.a.d_2 caseSensitivity = g.a.d_2.SENSITIVE;
        realm.L();
        RealmFieldType[] types = {RealmFieldType.STRING};
        a0 lookupSchema = (g_2) schema;
        c_2 descriptor = c_2.d(new d0(lookupSchema.a), lookupSchema.c, "_id", types);
        long[] columnKeys = descriptor.e();
        long[] tablePointers = descriptor.f();
        query.nativeEqual(query.c, columnKeys, tablePointers, id, caseSensitivity.b);
        query.d = false;
        realm.L();
        a_2 subscriptionAction = a_2.d;
        OsResults osResults = subscriptionAction.a != null ? r.d(realm.e, query, ordering, subscriptionAction)
                : OsResults.a(realm.e, query, ordering);
        b0<ChatSettingRecord> results = new b0<>(realm, osResults, ChatSettingRecord.class);
        results.m();
        results.c();
    }

    /**
     * Matches settings of one uid and otherId pair with the extra updatedAt condition. No match
     * leaves the realm unchanged.
     */
    public void removeStaleSettings(q realm, String uid, String otherId, long updatedAt) {
        realm.L();
        RealmQuery<ChatSettingRecord> query = new RealmQuery<>(realm, ChatSettingRecord.class);
        query.a("uid", uid);
        query.a("otherId", otherId);
        query.e("updatedAt", updatedAt);
        query.b().c();
    }

    /**
     * No friend record for the pair means nothing happens. Otherwise its settings are cleared
     * using createdAt as the cutoff, or rank when createdAt is null, and then the row itself is
     * deleted.
     */
    public void removeSetting(q realm, String uid, String otherId) {
        realm.L();
        RealmQuery<ChatFriendRecord> query = new RealmQuery<>(realm, ChatFriendRecord.class);
        query.a("uid", uid);
        query.a("otherId", otherId);
        ChatFriendRecord chatRoom = (ChatFriendRecord) query.c();

        if (chatRoom != null) {
            Long updatedAt = chatRoom.e();
            if (updatedAt == null)
                updatedAt = chatRoom.f();

            // do the ChatSettingRecord cleanup
            removeStaleSettings(realm, uid, otherId, updatedAt);

            // delete the room itself from the realm
            if (!(chatRoom instanceof n)) {
                // Only managed proxy objects can be deleted. A detached copy throws here.
                throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
            }
            n proxy = (n) chatRoom;
            if (proxy.k().b == null) {
                throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
            }
            if (proxy.k().c == null) {
                throw new IllegalStateException("Object malformed: missing Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
            }
            proxy.k().c.L();
            p row = proxy.k().b;
            Table table = row.s();
            long rowIndex = row.F();
            // Move-last-over fills the deleted slot with the table's last row, so other row
            // indexes held for this table may point at a different row afterwards.
            table.a();
            table.nativeMoveLastOver(table.b, rowIndex);
            // The proxy must stop pointing at rowIndex, which now holds the former last row.
            proxy.k().b = g.a.o0.g_2.INSTANCE;
        }
    }

    /**
     * Returns createdAt, or -1 when there is no record or createdAt is null. Unlike removeSetting,
     * this does not fall back to rank.
     */
    public final long getUpdatedAt(q realm, String uid, String otherId) {
        realm.L();
        RealmQuery<ChatFriendRecord> query = new RealmQuery<>(realm, ChatFriendRecord.class);
        query.a("uid", uid);
        query.a("otherId", otherId);
        ChatFriendRecord chatRoom = (ChatFriendRecord) query.c();

        if (chatRoom != null && chatRoom.e() != null)
            return chatRoom.e();

        return -1L;
    }

    public interface OutOfStorageListener {
        // lets the web page know through AndroidHandler.OnOutOfStorageSpace()
        void OnOutOfStorageSpace();
    }

    /**
     * Fires at most once per ChatDao. The flag is set even when no listener is attached, so a
     * listener added later is never told.
     */
    public final void notifyOutOfStorage() {
        if (outOfStorageNotified)
            return;

        outOfStorageNotified = true;
        if (listener != null)
            listener.OnOutOfStorageSpace();
    }

    /**
     * Throws an Error rather than notifying, so callers must catch it to react. Example: 4096-byte
     * blocks × 7000 free = 28,672,000 bytes, which is below 30,000,000, so it throws.
     */
    public final void checkStorageSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        // less than about 30 MB left
        if (bytesAvailable < 30000000L) {
            throw new OutOfMemoryError();
        }
    }
}

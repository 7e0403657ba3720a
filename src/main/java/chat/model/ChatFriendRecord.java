package chat.model;

import io.realm.internal.RealmObjectProxy;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Stored friend row. Getter map: a otherId, b uid, c id, d sequence, e createdAt, f rank, g
 * priority, j lastSeen, l count, n note, q pinnedAt, v label. ChatDao reads e, then f when e is
 * null.
 */
public class ChatFriendRecord extends RealmObject {
    public String uid;
    @PrimaryKey
    public String id;
    public int count;
    public String otherId;
    public long sequence;
    public Long createdAt;
    @RealmField("updatedAt")
    public long rank;
    public Long lastSeen;
    public Long pinnedAt;
    public String label;
    public String note;
    public Long priority;

    public ChatFriendRecord() {
        if ((this instanceof RealmObjectProxy)) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String a() {
        return this.otherId;
    }

    public String b() {
        return this.uid;
    }

    public String c() {
        return this.id;
    }

    public long d() {
        return this.sequence;
    }

    public Long e() {
        return this.createdAt;
    }

    public long f() {
        return this.rank;
    }

    public Long g() {
        return this.priority;
    }

    public Long j() {
        return this.lastSeen;
    }

    public int l() {
        return this.count;
    }

    public String n() {
        return this.note;
    }

    public Long q() {
        return this.pinnedAt;
    }

    public String v() {
        return this.label;
    }
}

/*
 * Realm model for a friend row between uid and otherId, keyed by id, with nullable timestamps and
 * counters that ChatFriendDto copies in and out.
 */
package chat.model;

import io.realm.internal.RealmObjectProxy;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Stored friend row. ChatDao reads createdAt, then rank when createdAt is null.
 */
public class ChatFriendRecord extends RealmObject {
    public String uid;
    /**
     * Primary key, so two records with the same id cannot both be stored.
     */
    @PrimaryKey
    public String id;
    public int count;
    public String otherId;
    public long sequence;
    public Long createdAt;
    /**
     * rank lives in the updatedAt column; being a primitive long it reads as 0 when unset, while
     * createdAt can be null.
     */
    @RealmField("updatedAt")
    public long rank;
    public Long lastSeen;
    public Long pinnedAt;
    public String label;
    public String note;
    public Long priority;

    /**
     * Only a Realm proxy subclass injects its object context here; a plain new instance, as built
     * by ChatFriendDto.toRecords, stays unmanaged.
     */
    public ChatFriendRecord() {
        if ((this instanceof RealmObjectProxy)) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getOtherId() {
        return this.otherId;
    }

    public String getUid() {
        return this.uid;
    }

    public String getId() {
        return this.id;
    }

    public long getSequence() {
        return this.sequence;
    }

    public Long getCreatedAt() {
        return this.createdAt;
    }

    public long getRank() {
        return this.rank;
    }

    public Long getPriority() {
        return this.priority;
    }

    public Long getLastSeen() {
        return this.lastSeen;
    }

    public int getCount() {
        return this.count;
    }

    public String getNote() {
        return this.note;
    }

    public Long getPinnedAt() {
        return this.pinnedAt;
    }

    public String getLabel() {
        return this.label;
    }
}

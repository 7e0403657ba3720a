package chat.model;

import app.message.l0;
import g.a.o0.n;
import app.message.y;

/**
 * Stored friend row. Getter map: a otherId, b uid, c id, d sequence, e createdAt, f rank, g
 * priority, j lastSeen, l count, n note, q pinnedAt, v label. ChatDao reads e, then f when e is
 * null.
 */
public class ChatFriendRecord extends y implements l0 {
    public String uid;
    public String id;
    public int count;
    public String otherId;
    public long sequence;
    public Long createdAt;
    public long rank;
    public Long lastSeen;
    public Long pinnedAt;
    public String label;
    public String note;
    public Long priority;

    public ChatFriendRecord() {
        if ((this instanceof n)) {
            ((n) this).t();
        }
    }

    @Override
    public String a() {
        return this.otherId;
    }

    @Override
    public String b() {
        return this.uid;
    }

    @Override
    public String c() {
        return this.id;
    }

    @Override
    public long d() {
        return this.sequence;
    }

    @Override
    public Long e() {
        return this.createdAt;
    }

    @Override
    public long f() {
        return this.rank;
    }

    @Override
    public Long g() {
        return this.priority;
    }

    @Override
    public Long j() {
        return this.lastSeen;
    }

    @Override
    public int l() {
        return this.count;
    }

    @Override
    public String n() {
        return this.note;
    }

    @Override
    public Long q() {
        return this.pinnedAt;
    }

    @Override
    public String v() {
        return this.label;
    }
}

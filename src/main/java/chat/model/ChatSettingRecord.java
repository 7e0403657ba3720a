package chat.model;

import app.message.j0;
import g.a.o0.n;
import app.message.y;

/**
 * Stored setting row. deletedAt may be null, while updatedAt and version default to 0.
 */
public class ChatSettingRecord extends y implements j0 {
    public String extra;
    public String id;
    public String key;
    public String summary;
    public long updatedAt;
    public String uid;
    public long version;
    public String otherId;
    public Long deletedAt;
    public ChatBadge badge;

    /**
     * t() runs only when this is a proxy subclass. A plain instance stays unmanaged.
     */
    public ChatSettingRecord() {
        if ((this instanceof n)) {
            ((n) this).t();
        }
    }

    /**
     * Getter map: a otherId, b uid, c id, d updatedAt, e deletedAt, f version, h extra, m badge, o
     * summary, s key.
     */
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
        return this.updatedAt;
    }

    @Override
    public Long e() {
        return this.deletedAt;
    }

    @Override
    public long f() {
        return this.version;
    }

    @Override
    public String h() {
        return this.extra;
    }

    @Override
    public ChatBadge m() {
        return this.badge;
    }

    @Override
    public String o() {
        return this.summary;
    }

    @Override
    public String s() {
        return this.key;
    }

    public void setSummary(String content) {
        this.summary = content;
    }

    public void setKey(String content) {
        this.key = content;
    }

    public void setOtherId(String content) {
        this.otherId = content;
    }

    public void setDeletedAt(Long removedAt) {
        this.deletedAt = removedAt;
    }

    public void setExtra(String content) {
        this.extra = content;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUpdatedAt(long ts) {
        this.updatedAt = ts;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setBadge(ChatBadge gift) {
        this.badge = gift;
    }
}

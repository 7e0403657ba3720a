/*
 * Realm model for one chat setting row of a uid and otherId pair, keyed by id, with a key,
 * summary, extra text, two timestamps, an optional deletedAt and an optional linked ChatBadge. It
 * also serves as a MessageModel, whose getters it overrides, and ChatSettingDto copies it field by
 * field in both directions.
 */
package chat.model;

import app.message.MessageModel;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

public class ChatSettingRecord extends RealmObject implements MessageModel {
    public String extra;
    /**
     * Primary key stored under _id; ChatDao.clearById deletes by this value.
     */
    @PrimaryKey
    @RealmField("_id")
    public String id;
    public String key;
    public String summary;
    @RealmField("ts")
    public long updatedAt;
    public String uid;
    /**
     * version and updatedAt are distinct fields with distinct columns, so setVersion does not
     * change the timestamp read by getUpdatedAt.
     */
    @RealmField("updatedAt")
    public long version;
    public String otherId;
    /**
     * A Long, so null is a possible value, and ChatSettingDto copies it unchanged in both
     * directions.
     */
    public Long deletedAt;
    /**
     * Null unless a badge is set; ChatSettingDto.toRecords sets it only when the dto has one.
     */
    public ChatBadge badge;

    /**
     * realm$injectObjectContext() runs only when this is a proxy subclass. A plain instance stays unmanaged.
     */
    public ChatSettingRecord() {
        if ((this instanceof RealmObjectProxy)) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Getters of MessageModel; updatedAt is the ts column, version the updatedAt column.
     */
    @Override
    public String getOtherId() {
        return this.otherId;
    }

    @Override
    public String getUid() {
        return this.uid;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public long getUpdatedAt() {
        return this.updatedAt;
    }

    @Override
    public Long getDeletedAt() {
        return this.deletedAt;
    }

    @Override
    public long getVersion() {
        return this.version;
    }

    @Override
    public String getExtra() {
        return this.extra;
    }

    @Override
    public ChatBadge getBadge() {
        return this.badge;
    }

    @Override
    public String getSummary() {
        return this.summary;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOtherId(String otherId) {
        this.otherId = otherId;
    }

    public void setDeletedAt(Long removedAt) {
        this.deletedAt = removedAt;
    }

    public void setExtra(String extra) {
        this.extra = extra;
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

    public void setBadge(ChatBadge badge) {
        this.badge = badge;
    }
}

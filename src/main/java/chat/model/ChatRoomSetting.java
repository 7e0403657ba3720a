/*
 * Realm model for one keyed setting of a uid and otherId pair, storing its value as JSON text. The
 * id is derived from uid, otherId and key, so saving the same triple again through
 * copyToRealmOrUpdate replaces the earlier row rather than adding one.
 */
package chat.model;

import io.realm.internal.RealmObjectProxy;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

public class ChatRoomSetting extends RealmObject {
    @PrimaryKey
    @RealmField("_id")
    public String id;
    public String uid;
    public String otherId;

    public String key;
    public String jsonValue;

    public ChatRoomSetting() {
        if ((this instanceof RealmObjectProxy)) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static String buildPrimaryKey(String uid, String otherId, String key) {
        // For example uid u1, otherId o2 and key mute give u1_o2_mute; a null part becomes the
        // text null through string concatenation.
        return uid + "_" + otherId + "_" + key;
    }

    public ChatRoomSetting(String uid, String otherId, String key, String jsonValue) {
        if ((this instanceof RealmObjectProxy)) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The id is set through the setters from the same arguments, keeping it in step with uid,
        // otherId and key.
        this.setId(ChatRoomSetting.buildPrimaryKey(uid, otherId, key));
        this.setUid(uid);
        this.setOtherId(otherId);
        this.setKey(key);
        this.setJsonValue(jsonValue);
    }

    public void setJsonValue(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOtherId(String otherId) {
        this.otherId = otherId;
    }

    public void setUid(String uid) {
        this.uid = uid;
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

    public String getKey() {
        return this.key;
    }

    public String getJsonValue() {
        return this.jsonValue;
    }

    public void setId(String id) {
        this.id = id;
    }

}

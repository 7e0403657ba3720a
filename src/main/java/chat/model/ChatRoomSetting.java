package chat.model;

import app.message.n0;
import g.a.o0.n;
import app.message.y;

public class ChatRoomSetting extends y implements n0 {
    public String id;
    public String uid;
    public String otherId;

    public String key;
    public String jsonValue;

    /**
     * Casts unconditionally, so only proxy subclasses may use this constructor.
     */
    public ChatRoomSetting() {
        ((n) this).t();
    }

    /**
     * Example: ("u1", "o2", "mute") gives "u1_o2_mute". The same uid, otherId and key always give
     * the same id.
     */
    public static String buildPrimaryKey(String uid, String otherId, String key) {
        return uid + "_" + otherId + "_" + key;
    }

    public ChatRoomSetting(String uid, String otherId, String key, String jsonValue) {
        if ((this instanceof n)) {
            ((n) this).t();
        }
        // The id is derived rather than passed in, so it always matches uid, otherId and key as
        // set below.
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
    public String u() {
        return this.key;
    }

    @Override
    public String w() {
        return this.jsonValue;
    }

    public void setId(String id) {
        this.id = id;
    }

}

package chat.dao;

import chat.model.ChatRoomSetting;

import app.message.q;

import io.realm.RealmQuery;

/**
 * Removes the friend record and its matching settings, then every ChatRoomSetting of the same uid
 * and otherId pair.
 */
public class ClearSettingTransaction implements q.a_2 {
    public final ChatDao dao;
    public final String uid;
    public final String otherId;

    public ClearSettingTransaction(ChatDao dao, String uid, String otherId) {
        this.dao = dao;
        this.uid = uid;
        this.otherId = otherId;
    }

    @Override
    public void a(q realm) {
        dao.removeSetting(realm, uid, otherId);
        realm.L();
        RealmQuery<ChatRoomSetting> query = new RealmQuery<>(realm, ChatRoomSetting.class);
        query.a("uid", uid);
        query.a("otherId", otherId);
        query.b().c();
    }
}

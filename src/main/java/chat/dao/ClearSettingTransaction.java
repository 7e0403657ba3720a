/*
 * Realm transaction that removes a friend and its settings for one uid and otherId pair.
 */
package chat.dao;

import chat.model.ChatRoomSetting;

import io.realm.Realm;
import io.realm.RealmQuery;

public class ClearSettingTransaction implements Realm.Transaction {
    public final ChatDao dao;
    public final String uid;
    public final String otherId;

    public ClearSettingTransaction(ChatDao dao, String uid, String otherId) {
        this.dao = dao;
        this.uid = uid;
        this.otherId = otherId;
    }

    @Override
    public void execute(Realm realm) {
        // removeFriend runs first, deleting older ChatSettingRecord rows and the friend row; then
        // every ChatRoomSetting for the pair goes, all in one transaction.
        dao.removeFriend(realm, uid, otherId);
        RealmQuery<ChatRoomSetting> query = realm.where(ChatRoomSetting.class);
        query.equalTo("uid", uid);
        query.equalTo("otherId", otherId);
        query.findAll().deleteAllFromRealm();
    }
}

/*
 * Realm transaction that carries a uid, otherId and cutoff time into ChatDao.removeStaleSettings,
 * which deletes that pair's setting rows at or before the cutoff.
 */
package chat.dao;

import io.realm.Realm;

public class RemoveStaleSettingsTransaction implements Realm.Transaction {
    public final ChatDao dao;
    public final String uid;
    public final String otherId;
    public final long updatedAt;

    public RemoveStaleSettingsTransaction(ChatDao dao, String uid, String otherId, long updatedAt) {
        this.dao = dao;
        this.uid = uid;
        this.otherId = otherId;
        this.updatedAt = updatedAt;
    }

    @Override
    public void execute(Realm realm) {
        dao.removeStaleSettings(realm, uid, otherId, updatedAt);
    }
}

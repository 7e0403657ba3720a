/*
 * Realm write transaction that deletes the ChatSettingRecord rows whose _id matches the given id,
 * via ChatDao.clearById.
 */
package chat.dao;

import io.realm.Realm;

public class ClearByIdTransaction implements Realm.Transaction {
    public final ChatDao dao;
    public final String id;

    public ClearByIdTransaction(ChatDao dao, String id) {
        this.dao = dao;
        this.id = id;
    }

    @Override
    public void execute(Realm realm) {
        dao.clearById(realm, id);
    }
}

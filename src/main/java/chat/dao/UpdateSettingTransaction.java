package chat.dao;

import app.message.q;

/**
 * Removes setting records for one uid and otherId pair, filtered by updatedAt. See
 * ChatDao.removeStaleSettings.
 */
public class UpdateSettingTransaction implements q.a_2 {
    public final ChatDao dao;
    public final String uid;
    public final String otherId;
    public final long updatedAt;

    public UpdateSettingTransaction(ChatDao dao, String uid, String otherId, long updatedAt) {
        this.dao = dao;
        this.uid = uid;
        this.otherId = otherId;
        this.updatedAt = updatedAt;
    }

    @Override
    public void a(q realm) {
        dao.removeStaleSettings(realm, uid, otherId, updatedAt);
    }
}

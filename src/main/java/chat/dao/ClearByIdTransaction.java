package chat.dao;

import app.message.q;

/**
 * Removes the ChatSettingRecord rows whose _id equals id.
 */
public class ClearByIdTransaction implements q.a_2 {
    public final ChatDao dao;
    public final String id;

    public ClearByIdTransaction(ChatDao dao, String id) {
        this.dao = dao;
        this.id = id;
    }

    @Override
    public void a(q realm) {
        dao.clearById(realm, id);
    }
}

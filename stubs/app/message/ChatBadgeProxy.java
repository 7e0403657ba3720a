// Stands in for Realm's generated proxy of ChatBadge, which MessageProxy links to.
package app.message;

import chat.model.ChatBadge;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

public class ChatBadgeProxy {
    public abstract static class ChatBadgeColumnInfo extends ColumnInfo {
        ChatBadgeColumnInfo(int mapSize) {
            super(mapSize);
        }
    }

    /**
     * Declared native with no Java body, unlike Realm's generated proxy methods.
     */
    public static native ChatBadge copyOrUpdate(Realm realm, ChatBadgeColumnInfo columnInfo, ChatBadge object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags);

    public static native long insert(Realm realm, ChatBadge object, Map<RealmModel, Long> cache);
}

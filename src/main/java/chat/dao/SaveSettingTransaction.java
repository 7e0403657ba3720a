package chat.dao;

import android.util.Log;

import chat.model.ChatRoomSetting;

import app.message.i_2;
import app.message.q;

import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.Property;
import io.realm.internal.Util;

import java.util.HashMap;

/**
 * Inserts or replaces a ChatRoomSetting matched by its primary key.
 */
public class SaveSettingTransaction implements q.a_2 {
    public final ChatRoomSetting setting;

    public SaveSettingTransaction(ChatDao dao, ChatRoomSetting setting) {
        this.setting = setting;
    }

    @Override
    public void a(q realm) {
        ChatRoomSetting setting = this.setting;
        i_2[] flags = new i_2[0];
        // A null setting, or a model class without a primary key, throws IllegalArgumentException
        // before anything is written.
        if (setting == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Class modelClass = setting.getClass();
        String className = realm.c.j.g(modelClass);
        OsObjectSchemaInfo schemaInfo = realm.e.getSchemaInfo().a(className);
        // A native primary-key handle of 0 means the schema has no primary key.
        Property primaryKey = OsObjectSchemaInfo.nativeGetPrimaryKeyProperty(schemaInfo.b) == 0L ? null
                : new Property(OsObjectSchemaInfo.nativeGetPrimaryKeyProperty(schemaInfo.b));
        if (primaryKey == null) {
            throw new IllegalArgumentException(new StringBuilder("A RealmObject with no @PrimaryKey cannot be updated: ")
                    .append(modelClass.toString()).toString());
        }
        // copy or update the setting by its primary key
        realm.R(setting, true, new HashMap<>(), Util.b(flags));
        // Logs only after the write, so a copy that throws leaves no log line.
        Log.d("ChatDao", "setRoomSetting uid=" + this.setting.b() + " otherId=" + this.setting.a() + " key=" + this.setting.u() + " jsonValue=" + this.setting.w());
    }
}

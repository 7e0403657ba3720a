package chat.dao;

import android.util.Log;

import chat.model.ChatRoomSetting;

import io.realm.Realm;

/**
 * Inserts or replaces a ChatRoomSetting matched by its primary key.
 */
public class SaveSettingTransaction implements Realm.Transaction {
    public final ChatRoomSetting setting;

    public SaveSettingTransaction(ChatDao dao, ChatRoomSetting setting) {
        this.setting = setting;
    }

    @Override
    public void execute(Realm realm) {
        // copy or update the setting by its primary key. A null setting, or a model class without
        // a primary key, throws IllegalArgumentException before anything is written.
        realm.copyToRealmOrUpdate(this.setting);
        // Logs only after the write, so a copy that throws leaves no log line.
        Log.d("ChatDao", "setRoomSetting uid=" + this.setting.getUid() + " otherId=" + this.setting.getOtherId() + " key=" + this.setting.getKey() + " jsonValue=" + this.setting.getJsonValue());
    }
}

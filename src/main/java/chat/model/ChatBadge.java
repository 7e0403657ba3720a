/*
 * Realm-stored badge with a label, a level and an enabled flag, held by ChatSettingRecord and
 * copied field by field to and from ChatBadgeDto in ChatSettingDto.
 */
package chat.model;

import io.realm.internal.RealmObjectProxy;
import io.realm.RealmObject;

/**
 * Badge embedded in ChatSettingRecord. The constructor calls realm$injectObjectContext() only on
 * proxy subclasses.
 */
public class ChatBadge extends RealmObject {
    public String label;
    public int level;
    /**
     * A Boolean, so a badge can hold null besides true and false; the copy into ChatBadgeDto keeps
     * that null.
     */
    public Boolean enabled;

    public ChatBadge() {
        if ((this instanceof RealmObjectProxy)) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public String getLabel() {
        return this.label;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}

package chat.model;

import app.message.h0;
import g.a.o0.n;
import app.message.y;

/**
 * Badge embedded in ChatSettingRecord. i, p and r return enabled, label and level. The constructor
 * calls t() only on proxy subclasses.
 */
public class ChatBadge extends y implements h0 {
    public String label;
    public int level;
    public Boolean enabled;

    public ChatBadge() {
        if ((this instanceof n)) {
            ((n) this).t();
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public Boolean i() {
        return this.enabled;
    }

    @Override
    public String p() {
        return this.label;
    }

    @Override
    public int r() {
        return this.level;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}

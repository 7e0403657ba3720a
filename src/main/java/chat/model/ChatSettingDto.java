/*
 * Plain setting values for moving ChatSettingRecord rows, with their optional badge, to and from
 * plain objects. fromRecord copies one record out, and toRecords builds a new unmanaged record per
 * item, adding a new ChatBadge only when the item has a badge.
 */
package chat.model;

import java.util.ArrayList;
import java.util.List;

public class ChatSettingDto {
    public String extra;
    public String id;
    public String key;
    public String otherId;
    public String summary;
    public long updatedAt;
    public String uid;
    public Long deletedAt;
    public long version;
    public ChatBadgeDto badge;


    public static ChatSettingDto fromRecord(ChatSettingRecord record) {
        ChatSettingDto out = new ChatSettingDto();
        out.id = record.getId();
        ChatBadge badge = record.getBadge();
        // A missing badge stays null; otherwise its label, level and enabled flag go into a fresh
        // ChatBadgeDto, so the result never shares the Realm badge object.
        out.badge = badge == null ? null : new ChatBadgeDto();
        if (out.badge != null) {
            out.badge.label = badge.getLabel();
            out.badge.level = badge.getLevel();
            out.badge.enabled = badge.getEnabled();
        }
        out.key = record.getKey();
        out.extra = record.getExtra();
        out.uid = record.getUid();
        out.otherId = record.getOtherId();
        out.summary = record.getSummary();
        // updatedAt and version are separate values and are carried over unchanged, each to the
        // field of the same name.
        out.updatedAt = record.getUpdatedAt();
        out.version = record.getVersion();
        out.deletedAt = record.getDeletedAt();
        return out;
    }

    public static List<ChatSettingRecord> toRecords(List<ChatSettingDto> dtos) {
        ArrayList<ChatSettingRecord> out = new ArrayList<>();
        for (ChatSettingDto dto : dtos) {
            ChatSettingRecord chatSetting = new ChatSettingRecord();
            chatSetting.setId(dto.id);
            chatSetting.setUid(dto.uid);
            chatSetting.setOtherId(dto.otherId);
            chatSetting.setSummary(dto.summary);
            chatSetting.setKey(dto.key);
            chatSetting.setExtra(dto.extra);

            // Without a dto badge, setBadge is never called and the record's badge keeps its
            // default null; a null list or null element throws NullPointerException.
            if (dto.badge != null) {
                ChatBadge badge = new ChatBadge();
                badge.setLabel(dto.badge.label);
                badge.setLevel(dto.badge.level);
                badge.setEnabled(dto.badge.enabled);
                chatSetting.setBadge(badge);
            }
            chatSetting.setUpdatedAt(dto.updatedAt);
            chatSetting.setVersion(dto.version);
            chatSetting.setDeletedAt(dto.deletedAt);
            out.add(chatSetting);
        }
        return out;
    }

}

/*
 * Plain friend values that move between JSON, via Gson, and the ChatFriendRecord Realm model.
 * parseFriends reads a JSON array, toRecords turns the items into new unmanaged records, and
 * fromRecord copies a record back out.
 */
package chat.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChatFriendDto {

    public String id;
    public String uid;
    public String otherId;
    public String label;
    public String note;
    public int count;
    public long sequence;
    public Long lastSeen;
    public Long priority;
    public Long pinnedAt;
    public long rank;
    public Long createdAt;

    public static List<ChatFriendDto> parseFriends(String jsonRooms) {
        if (jsonRooms == null)
            throw new NullPointerException("jsonRooms is null");

        ChatFriendDto[] roomsArray = new Gson().fromJson(jsonRooms, ChatFriendDto[].class);
        // When Gson yields null, as for the JSON text null, or an empty array such as [], the
        // result is the shared immutable empty list; otherwise it is a mutable ArrayList, so only
        // non-empty results accept add.
        return roomsArray != null && roomsArray.length > 0 ? new ArrayList<>(Arrays.asList(roomsArray))
                : Collections.<ChatFriendDto>emptyList();
    }

    /**
     * Copies every field one to one; a null record throws NullPointerException on the first
     * getter.
     */
    public static ChatFriendDto fromRecord(ChatFriendRecord record) {
        ChatFriendDto out = new ChatFriendDto();
        out.id = record.getId();
        out.uid = record.getUid();
        out.otherId = record.getOtherId();
        out.label = record.getLabel();
        out.note = record.getNote();
        out.count = record.getCount();
        out.sequence = record.getSequence();
        out.lastSeen = record.getLastSeen();
        out.priority = record.getPriority();
        out.pinnedAt = record.getPinnedAt();
        out.rank = record.getRank();
        out.createdAt = record.getCreatedAt();
        return out;
    }

    public static List<ChatFriendRecord> toRecords(List<ChatFriendDto> dtos) {
        ArrayList<ChatFriendRecord> out = new ArrayList<>();
        for (ChatFriendDto dto : dtos) {
            // Fields are written directly, and each record is new and unmanaged until something
            // copies it into a Realm; a null list or null element throws NullPointerException.
            ChatFriendRecord chatRoom = new ChatFriendRecord();
            chatRoom.id = dto.id;
            chatRoom.uid = dto.uid;
            chatRoom.otherId = dto.otherId;
            chatRoom.label = dto.label;
            chatRoom.note = dto.note;
            chatRoom.count = dto.count;
            chatRoom.sequence = dto.sequence;
            chatRoom.lastSeen = dto.lastSeen;
            chatRoom.priority = dto.priority;
            chatRoom.pinnedAt = dto.pinnedAt;
            chatRoom.rank = dto.rank;
            chatRoom.createdAt = dto.createdAt;
            out.add(chatRoom);
        }
        return out;
    }
}

package app.message;

import chat.model.ChatBadge;

/**
 * Read access to the columns of the {@code Message} table.
 */
public interface MessageModel {

    /**
     * Returns the value of the {@code _id} column.
     */
    String getId();

    /**
     * Returns the value of the {@code uid} column.
     */
    String getUid();

    /**
     * Returns the value of the {@code otherId} column.
     */
    String getOtherId();

    /**
     * Returns the value of the {@code ts} column.
     */
    long getUpdatedAt();


    /**
     * Returns the value of the {@code trans} column.
     */
    String getExtra();


    /**
     * Returns the object linked by the {@code gift} column, or null.
     */
    ChatBadge getBadge();

    /**
     * Returns the value of the {@code msgs} column.
     */
    String getKey();

    /**
     * Returns the value of the {@code updatedAt} column.
     */
    long getVersion();

    /**
     * Returns the value of the {@code removedAt} column, or null.
     */
    Long getDeletedAt();

    /**
     * Returns the value of the {@code linkId} column.
     */
    String getSummary();
}

package app.message;

/**
 * Options applied when objects are copied into a Realm.
 */
public enum ImportFlag {
    /**
     * Passed through copy and copyOrUpdate into every OsObjectBuilder that writes a row.
     */
    CHECK_SAME_VALUES_BEFORE_SET
}

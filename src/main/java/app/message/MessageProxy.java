/*
 * Backs the Message table with a Realm proxy: a ChatSettingRecord whose getters and setters read
 * and write a native row instead of Java fields. MessageColumnInfo resolves each column name to an
 * index once. Every accessor goes through proxyState, whose realm, row and flags
 * realm$injectObjectContext copies from the per-thread object context; copy and copyOrUpdate fill
 * that context around each new MessageProxy() and clear it afterwards. copyOrUpdate and copy turn
 * a source object into a managed one through OsObjectBuilder, while insert and insertOrUpdate
 * write columns directly through native Table calls and record row indices. Both families keep a
 * cache keyed by source object, so an object reached again, including through a link cycle, reuses
 * its earlier result.
 */
package app.message;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import chat.model.ChatBadge;
import chat.model.ChatSettingRecord;
import io.realm.BaseRealm;
import io.realm.ProxyState;
import io.realm.Realm;
import io.realm.RealmFieldType;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.exceptions.RealmException;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Property;
import io.realm.internal.Table;
import io.realm.internal.UncheckedRow;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageProxy extends ChatSettingRecord
        implements RealmObjectProxy, MessageModel{

    /**
     * Column indices for the Message table, resolved by name from the schema; every accessor and
     * write routine reaches columns only through these fields, so they must stay in step with the
     * property list in createExpectedObjectSchemaInfo.
     */
    public static final class MessageColumnInfo extends ColumnInfo  {

        public long idIndex;
        public long uidIndex;
        public long otherIdIndex;
        public long tsIndex;
        public long transIndex;
        public long giftIndex;
        public long msgsIndex;
        public long updatedAtIndex;
        public long removedAtIndex;
        public long linkIdIndex;
        /**
         * Highest column index of the table, passed to each OsObjectBuilder in copy and
         * copyOrUpdate as its column bound.
         */
        public long maxColumnIndex;

        public MessageColumnInfo(OsSchemaInfo schemaInfo) {
            // Reserves room for the 10 columns registered below, the same count given to the
            // Builder in createExpectedObjectSchemaInfo.
            super(10);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("Message");
            // Both name arguments are identical for every column here, so each index is looked up
            // by the table's own column name.
            this.idIndex = addColumnDetails("_id", "_id", objectSchemaInfo);
            this.uidIndex = addColumnDetails("uid", "uid", objectSchemaInfo);
            this.otherIdIndex = addColumnDetails("otherId", "otherId", objectSchemaInfo);
            this.tsIndex = addColumnDetails("ts", "ts", objectSchemaInfo);
            this.transIndex = addColumnDetails("trans", "trans", objectSchemaInfo);
            this.giftIndex = addColumnDetails("gift", "gift", objectSchemaInfo);
            this.msgsIndex = addColumnDetails("msgs", "msgs", objectSchemaInfo);
            this.updatedAtIndex = addColumnDetails("updatedAt", "updatedAt", objectSchemaInfo);
            this.removedAtIndex = addColumnDetails("removedAt", "removedAt", objectSchemaInfo);
            this.linkIdIndex = addColumnDetails("linkId", "linkId", objectSchemaInfo);
            this.maxColumnIndex = objectSchemaInfo.getMaxColumnIndex();
        }

        @Override
        public final void copy(ColumnInfo src, ColumnInfo dst) {
            final MessageColumnInfo src_ = (MessageColumnInfo) src;
            final MessageColumnInfo dst_ = (MessageColumnInfo) dst;
            dst_.idIndex = src_.idIndex;
            dst_.uidIndex = src_.uidIndex;
            dst_.otherIdIndex = src_.otherIdIndex;
            dst_.tsIndex = src_.tsIndex;
            dst_.transIndex = src_.transIndex;
            dst_.giftIndex = src_.giftIndex;
            dst_.msgsIndex = src_.msgsIndex;
            dst_.updatedAtIndex = src_.updatedAtIndex;
            dst_.removedAtIndex = src_.removedAtIndex;
            dst_.linkIdIndex = src_.linkIdIndex;
            dst_.maxColumnIndex = src_.maxColumnIndex;
        }
    }

    /**
     * Index map for this proxy's table, taken from the object context in
     * realm$injectObjectContext.
     */
    public MessageColumnInfo columnInfo;
    /**
     * Holds the realm, the bound row and the construction flags; null until
     * realm$injectObjectContext fills it, and every accessor dereferences it.
     */
    public ProxyState<ChatSettingRecord> proxyState;

    @Override
    public String getId() {
        // Each getter first calls checkIfValid, which throws when the realm cannot be used, and
        // then reads the bound row at the cached column index.
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.idIndex);
    }

    @Override
    public void setId(String value) {
        // While underConstruction the call is ignored; once construction is finished every call
        // throws after the realm check.
        if (proxyState.underConstruction) {
            // the primary key is only written while the object is being created
            return;
        }
        proxyState.realm.checkIfValid();
        throw new RealmException("Primary key field '_id' cannot be changed after object was created.");
    }

    @Override
    public String getUid() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.uidIndex);
    }

    @Override
    public void setUid(String value) {
        // Setters have two branches: while underConstruction they write only when
        // acceptDefaultValue is set, going through the Table with a final true that marks the
        // write as a default value; once constructed they check the realm and write the row
        // directly.
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final Row row = proxyState.row;
            // uid is nullable in the schema, so a null argument becomes a null cell rather than a
            // string.
            if (value == null) {
                row.getTable().setNull(columnInfo.uidIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.uidIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.uidIndex);
        } else {
            proxyState.row.setString( columnInfo.uidIndex, value);
        }
    }

    @Override
    public String getOtherId() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.otherIdIndex);
    }

    @Override
    public void setOtherId(String value) {
        // Same two-branch pattern as setUid, for the otherId column.
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.otherIdIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.otherIdIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.otherIdIndex);
        } else {
            proxyState.row.setString( columnInfo.otherIdIndex, value);
        }
    }

    @Override
    public long getUpdatedAt() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getLong(columnInfo.tsIndex);
    }

    @Override
    public void setUpdatedAt(long value) {
        // ts is a required INTEGER column, so there is no null case here; the primitive long
        // covers every value.
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final Row row = proxyState.row;
            row.getTable().setLong(columnInfo.tsIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.realm.checkIfValid();
        proxyState.row.setLong(columnInfo.tsIndex, value);
    }

    @Override
    public String getExtra() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.transIndex);
    }

    @Override
    public void setExtra(String value) {
        // Same two-branch pattern as setUid, for the trans column.
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.transIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.transIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.transIndex);
        } else {
            proxyState.row.setString( columnInfo.transIndex, value);
        }
    }

    @Override
    public ChatBadge getBadge() {
        proxyState.realm.checkIfValid();
        // A null link yields null; otherwise realm.get wraps the linked row index in a ChatBadge
        // proxy of the same realm, with no excluded fields.
        if (proxyState.row.isNullLink(columnInfo.giftIndex)) {
            return null;
        }
        return proxyState.realm.get(ChatBadge.class, proxyState.row.getLink(columnInfo.giftIndex), false, Collections.<String>emptyList());
    }

    @Override
    public void setBadge(ChatBadge value) {
        // During construction the link is skipped when default values are not accepted or when
        // gift is listed in excludeFields.
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            if (proxyState.excludeFields.contains("gift")) {
                return;
            }
            // An unmanaged badge is first copied into this realm with copyToRealm, which needs
            // proxyState.realm to be a Realm and a write transaction in progress; the link then
            // targets the new managed row.
            if (value != null && !(value instanceof RealmObjectProxy)) {
                value = ((Realm) proxyState.realm).copyToRealm(value);
            }
            final Row row = proxyState.row;
            if (value == null) {
                row.nullifyLink(columnInfo.giftIndex);
                return;
            }
            // The value must pass checkValidObject before its row index is used as the link
            // target.
            proxyState.checkValidObject(value);
            row.getTable().setLink(columnInfo.giftIndex, row.getIndex(), ((RealmObjectProxy) value).realmGet$proxyState().row.getIndex(), true);
            return;
        }
        // After construction an unmanaged value is not copied; it goes straight to
        // checkValidObject, so callers must pass a managed ChatBadge of this realm or null.
        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.nullifyLink(columnInfo.giftIndex);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.row.setLink(columnInfo.giftIndex, ((RealmObjectProxy) value).realmGet$proxyState().row.getIndex());
    }

    @Override
    public String getKey() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.msgsIndex);
    }

    @Override
    public void setKey(String value) {
        // Same two-branch pattern as setUid, for the msgs column.
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.msgsIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.msgsIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.msgsIndex);
        } else {
            proxyState.row.setString( columnInfo.msgsIndex, value);
        }
    }

    @Override
    public long getVersion() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getLong(columnInfo.updatedAtIndex);
    }

    @Override
    public void setVersion(long value) {
        // Same as setUpdatedAt, for the required updatedAt column.
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final Row row = proxyState.row;
            row.getTable().setLong(columnInfo.updatedAtIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.realm.checkIfValid();
        proxyState.row.setLong(columnInfo.updatedAtIndex, value);
    }

    @Override
    public Long getDeletedAt() {
        proxyState.realm.checkIfValid();
        // removedAt is nullable; the isNull check is what lets an empty cell come back as null
        // instead of a number.
        if (proxyState.row.isNull(columnInfo.removedAtIndex)) {
            return null;
        }
        return (long) proxyState.row.getLong(columnInfo.removedAtIndex);
    }

    @Override
    public void setDeletedAt(Long value) {
        // A non-null Long is unboxed into setLong; null becomes a null cell in both branches.
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.removedAtIndex, row.getIndex(), true);
            } else {
                row.getTable().setLong(columnInfo.removedAtIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.removedAtIndex);
        } else {
            proxyState.row.setLong(columnInfo.removedAtIndex, value);
        }
    }

    @Override
    public String getSummary() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.linkIdIndex);
    }

    @Override
    public void setSummary(String value) {
        // Same two-branch pattern as setUid, for the linkId column.
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.linkIdIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.linkIdIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.linkIdIndex);
        } else {
            proxyState.row.setString( columnInfo.linkIdIndex, value);
        }
    }

    /**
     * Schema this class expects for Message, built once when the class is initialised.
     */
    public static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Room for 10 persisted and 0 computed properties; each addPersistedProperty call passes
        // name, type, then primary key, indexed and required flags.
        final OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("Message", 10, 0);
        // _id is the string primary key, indexed and nullable, which is why lookups by id fall
        // back to findFirstNull when the id is null.
        builder.addPersistedProperty("_id", RealmFieldType.STRING, true, true, false);
        builder.addPersistedProperty("uid", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("otherId", RealmFieldType.STRING, false, false, false);
        // ts and updatedAt are the only required columns, matching their primitive long accessors;
        // removedAt stays nullable to match its Long accessor.
        builder.addPersistedProperty("ts", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("trans", RealmFieldType.STRING, false, false, false);
        // The gift link to the Gift class is created as a native property pointer and stored by
        // hand in the builder's pointer array; advancing the cursor makes the next
        // addPersistedProperty land in the following slot, keeping gift between trans and msgs.
        long property = Property.nativeCreatePersistedLinkProperty("gift", Property.convertFromRealmFieldType(RealmFieldType.OBJECT, false), "Gift");
        long[] propertyKeys = builder.persistedPropertyPtrArray;
        int propertyIndex = builder.persistedPropertyPtrCursor;
        propertyKeys[propertyIndex] = property; builder.persistedPropertyPtrCursor = propertyIndex + 1;
        builder.addPersistedProperty("msgs", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("updatedAt", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("removedAt", RealmFieldType.INTEGER, false, false, false);
        builder.addPersistedProperty("linkId", RealmFieldType.STRING, false, false, false);

        return builder.build();
    }

    /**
     * Resolves the column indices against an actual schema; the result is the columnInfo that
     * callers pass to copy and copyOrUpdate.
     */
    public static MessageColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new MessageColumnInfo(schemaInfo);
    }

    public MessageProxy() {
        // After this, setters take their live-write branch and setId throws.
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        // Runs its body once per instance: a proxy that already has state keeps its realm and row.
        if (proxyState != null) {
            return;
        }
        // The context must already be filled when this runs, since realm, row, column info and
        // both construction flags are all taken from it.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (MessageColumnInfo) context.columnInfo;
        this.proxyState = new ProxyState<>(this);

        proxyState.realm = context.realm;
        proxyState.row = context.row;
        proxyState.acceptDefaultValue = context.acceptDefaultValue;
        proxyState.excludeFields = context.excludeFields;
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    public static ChatSettingRecord copyOrUpdate(Realm realm, MessageColumnInfo columnInfo, ChatSettingRecord object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // A managed source is checked first: one from another thread is rejected, one from a realm
        // with the same canonical path is already stored and comes back unchanged, and one from
        // another file on this thread falls through to be copied.
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().realm != null) {
                final BaseRealm otherRealm = proxy.realmGet$proxyState().realm;
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.configuration.canonicalPath.equals(realm.configuration.canonicalPath)) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext realmContext = BaseRealm.objectContext.get();
        // Returns the proxy already made for this source during the current copy, which also ends
        // link cycles.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (ChatSettingRecord) cachedRealmObject;
        }
        ChatSettingRecord realmObject = null;
        boolean canUpdate = update;
        // With update set, an existing row is looked up by primary key; a null id is matched with
        // findFirstNull.
        if (canUpdate) {
            Table table = realm.schema.getTable(ChatSettingRecord.class);
            long pkColumnIndex = columnInfo.idIndex;
            String primaryKeyValue = object.getId();
            long rowIndex = Table.NO_MATCH;
            if (primaryKeyValue == null) {
                rowIndex = table.findFirstNull(pkColumnIndex);
            } else {
                rowIndex = table.findFirstString(pkColumnIndex, primaryKeyValue);
            }
            // On a match the row is wrapped in a proxy with acceptDefaultValue false and cached
            // before any field is written, so a nested copy that reaches this object again reuses
            // it.
            if (rowIndex != Table.NO_MATCH) {
                try {
                    UncheckedRow uncheckedRow = table.getUncheckedRow(rowIndex);
                    realmContext.realm = realm;
                    realmContext.row = uncheckedRow;
                    realmContext.columnInfo = columnInfo;
                    realmContext.acceptDefaultValue = false;
                    realmContext.excludeFields = Collections.<String>emptyList();
                    realmObject = new MessageProxy();
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    // The context is cleared even when construction throws, so no later proxy is
                    // bound to this row.
                    realmContext.clear();
                }
            } else {
                // No row has this id, so the object is inserted as new through copy instead.
                canUpdate = false;
            }
        }
        if (canUpdate) {
            Table table = realm.schema.getTable(ChatSettingRecord.class);
            // Every column of the matched row is rewritten from the source, and the import flags
            // such as CHECK_SAME_VALUES_BEFORE_SET are handed to OsObjectBuilder with the values.
            OsObjectBuilder builder = new OsObjectBuilder(table, columnInfo.maxColumnIndex, flags);
            builder.addString(columnInfo.idIndex, object.getId());
            builder.addString(columnInfo.uidIndex, object.getUid());
            builder.addString(columnInfo.otherIdIndex, object.getOtherId());
            builder.addInteger(columnInfo.tsIndex, object.getUpdatedAt());
            builder.addString(columnInfo.transIndex, object.getExtra());
            ChatBadge chatBadgeObj = object.getBadge();
            // The badge is resolved before the row is updated: null clears the link, a cached copy
            // is reused, and otherwise ChatBadgeProxy.copyOrUpdate copies or updates it with
            // update true.
            if (chatBadgeObj == null) {
                OsObjectBuilder.nativeAddNull(builder.builderPtr, columnInfo.giftIndex);
            } else {
                ChatBadge cachechatBadge = (ChatBadge) cache.get(chatBadgeObj);
                if (cachechatBadge != null) {
                    builder.addObject(columnInfo.giftIndex, cachechatBadge);
                } else {

                    builder.addObject(columnInfo.giftIndex, ChatBadgeProxy.copyOrUpdate(realm, (ChatBadgeProxy.ChatBadgeColumnInfo) realm.schema.getColumnInfo(ChatBadge.class), chatBadgeObj, true, cache, flags));
                }
            }
            builder.addString(columnInfo.msgsIndex, object.getKey());
            builder.addInteger(columnInfo.updatedAtIndex, object.getVersion());
            builder.addInteger(columnInfo.removedAtIndex, object.getDeletedAt());
            builder.addString(columnInfo.linkIdIndex, object.getSummary());
            // updateExistingObject writes the collected values over the existing row, and the
            // proxy created above is what the caller gets back.
            builder.updateExistingObject();
            return realmObject;
        }
        return copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row from the source object and returns a proxy for it; copyOrUpdate ends here
     * whenever no existing row is updated.
     */
    public static ChatSettingRecord copy(Realm realm, MessageColumnInfo columnInfo, ChatSettingRecord newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (ChatSettingRecord) cachedRealmObject;
        }
        Table table = realm.schema.getTable(ChatSettingRecord.class);
        // All scalar columns go into the builder; gift is left out and linked afterwards through
        // setBadge on the finished proxy.
        OsObjectBuilder builder = new OsObjectBuilder(table, columnInfo.maxColumnIndex, flags);
        builder.addString(columnInfo.idIndex, ((MessageModel) newObject).getId());
        builder.addString(columnInfo.uidIndex, ((MessageModel) newObject).getUid());
        builder.addString(columnInfo.otherIdIndex, ((MessageModel) newObject).getOtherId());
        builder.addInteger(columnInfo.tsIndex, ((MessageModel) newObject).getUpdatedAt());
        builder.addString(columnInfo.transIndex, ((MessageModel) newObject).getExtra());
        builder.addString(columnInfo.msgsIndex, ((MessageModel) newObject).getKey());
        builder.addInteger(columnInfo.updatedAtIndex, ((MessageModel) newObject).getVersion());
        builder.addInteger(columnInfo.removedAtIndex, ((MessageModel) newObject).getDeletedAt());
        builder.addString(columnInfo.linkIdIndex, ((MessageModel) newObject).getSummary());
        UncheckedRow row = builder.createNewObject();
        BaseRealm.RealmObjectContext realmContext = BaseRealm.objectContext.get();
        final ColumnInfo columnInfoRow = realm.schema.getColumnInfo(ChatSettingRecord.class);
        List<String> excludeFields = Collections.emptyList();
        realmContext.realm = realm;
        realmContext.row = row;
        realmContext.columnInfo = columnInfoRow;
        realmContext.acceptDefaultValue = false;
        realmContext.excludeFields = excludeFields;
            // Constructed while the context holds the new row; the context is cleared right after
            // so later constructions do not reuse it.
            MessageProxy realmObject = new MessageProxy();
        realmContext.clear();
        // Cached before the badge is resolved, so any nested copy that reaches newObject again
        // gets this proxy instead of a second row.
        cache.put(newObject, realmObject);
        ChatBadge chatBadgeObj = ((MessageModel) newObject).getBadge();
        // The proxy is already constructed, so setBadge takes its live branch: null clears the
        // link, and anything else must be a managed ChatBadge of this realm, which the cache
        // lookup or ChatBadgeProxy.copyOrUpdate supplies.
        if (chatBadgeObj == null) {
            realmObject.setBadge(null);
        } else {
            ChatBadge cachechatBadge = (ChatBadge) cache.get(chatBadgeObj);
            if (cachechatBadge != null) {
                realmObject.setBadge(cachechatBadge);
            } else {
                realmObject.setBadge(ChatBadgeProxy.copyOrUpdate(realm, (ChatBadgeProxy.ChatBadgeColumnInfo) realm.schema.getColumnInfo(ChatBadge.class), chatBadgeObj, update, cache, flags));
            }
        }
        return realmObject;
    }

    /**
     * Writes one object straight into the table without creating a proxy and returns its row
     * index; when a row with the same _id exists it is overwritten, so the call acts as an upsert
     * keyed by _id.
     */
    public static long insert(Realm realm, ChatSettingRecord object, Map<RealmModel, Long> cache) {
        // An object already managed by a realm with the same canonical path is not written again;
        // its current row index is returned.
        if (object instanceof RealmObjectProxy
                && ((RealmObjectProxy) object).realmGet$proxyState().realm != null
                && ((RealmObjectProxy) object).realmGet$proxyState().realm.configuration.canonicalPath.equals(realm.configuration.canonicalPath)) {
            return ((RealmObjectProxy) object).realmGet$proxyState().row.getIndex();
        }
        Table table = realm.schema.getTable(ChatSettingRecord.class);
        long tableNativePtr = table.nativePtr;
        final MessageColumnInfo columnInfo = (MessageColumnInfo) realm.schema.getColumnInfo(ChatSettingRecord.class);
        long pkColumnIndex = columnInfo.idIndex;
        long rowIndex = Table.NO_MATCH;
        Object primaryKeyValue =  ((MessageModel) object).getId();
        // Example: an id found at row 4 gives rowIndex 4 and that row is rewritten; an id with no
        // match gets a new row holding only the key, and the steps below fill the other columns.
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, (String)primaryKeyValue);
        }
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
        }
        // Cached before the badge is inserted, so a nested insert that reaches this object again
        // reuses this row index.
        cache.put(object, rowIndex);

        String realmGet$uid = ((MessageModel)object).getUid();
        if (realmGet$uid != null) {
            // The final false marks each write as explicit rather than a default; every column is
            // set, so nullable fields that are null on the source become null cells even on an
            // existing row.
            Table.nativeSetString(tableNativePtr, columnInfo.uidIndex, rowIndex, realmGet$uid, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.uidIndex, rowIndex, false);
        }
        String realmGet$otherId = ((MessageModel)object).getOtherId();
        if (realmGet$otherId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.otherIdIndex, rowIndex, realmGet$otherId, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.otherIdIndex, rowIndex, false);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.tsIndex, rowIndex, ((MessageModel)object).getUpdatedAt(), false);
        String realmGet$extra = ((MessageModel)object).getExtra();
        if (realmGet$extra != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.transIndex, rowIndex, realmGet$extra, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.transIndex, rowIndex, false);
        }

        ChatBadge chatBadgeObj = ((MessageModel)object).getBadge();
        if (chatBadgeObj != null) {
            // A badge already written in this batch is linked by its cached row index; otherwise
            // ChatBadgeProxy.insert writes it and returns the index to link.
            Long cacheChatBadge = cache.get(chatBadgeObj);
            if (cacheChatBadge == null) {
                cacheChatBadge = ChatBadgeProxy.insert(realm, chatBadgeObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.giftIndex, rowIndex, cacheChatBadge, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.giftIndex, rowIndex);
        }
        String realmGet$msgs = ((MessageModel)object).getKey();
        if (realmGet$msgs != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.msgsIndex, rowIndex, realmGet$msgs, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.msgsIndex, rowIndex, false);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.updatedAtIndex, rowIndex, ((MessageModel)object).getVersion(), false);
        // Read as Number so a null value stays null; a non-null one is unboxed with longValue.
        Number realmGet$deletedAt = ((MessageModel)object).getDeletedAt();
        if (realmGet$deletedAt != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.removedAtIndex, rowIndex, realmGet$deletedAt.longValue(), false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.removedAtIndex, rowIndex, false);
        }
        String realmGet$summary = ((MessageModel)object).getSummary();
        if (realmGet$summary != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.linkIdIndex, rowIndex, realmGet$summary, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.linkIdIndex, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * Applies the same per-object writes as insert to each element of the iterator, looking up the
     * table and column indices once before the loop; every element must be a ChatSettingRecord or
     * the cast throws.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> iterator, Map<RealmModel, Long> cache) {
        Table table = realm.schema.getTable(ChatSettingRecord.class);
        long tableNativePtr = table.nativePtr;
        final MessageColumnInfo columnInfo = (MessageColumnInfo) realm.schema.getColumnInfo(ChatSettingRecord.class);
        long pkColumnIndex = columnInfo.idIndex;
        ChatSettingRecord object = null;
        while (iterator.hasNext()) {
            object = (ChatSettingRecord) iterator.next();
            // Objects already in the cache, from earlier in this loop or from a nested insert, are
            // skipped so each is written once.
            if (cache.containsKey(object)) {
                continue;
            }
            // An object managed by this same realm file is only recorded with its row index and
            // not written.
            if (object instanceof RealmObjectProxy
                    && ((RealmObjectProxy) object).realmGet$proxyState().realm != null
                    && ((RealmObjectProxy) object).realmGet$proxyState().realm.configuration.canonicalPath.equals(realm.configuration.canonicalPath)) {
                cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().row.getIndex());
                continue;
            }
            long rowIndex = Table.NO_MATCH;
            Object primaryKeyValue =  ((MessageModel)object).getId();
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, (String)primaryKeyValue);
            }
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
            }
            // Cached before the rest of the row is written, as in insert.
            cache.put(object, rowIndex);

            String realmGet$uid = ((MessageModel)object).getUid();
            if (realmGet$uid != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.uidIndex, rowIndex, realmGet$uid, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.uidIndex, rowIndex, false);
            }
            String realmGet$otherId = ((MessageModel)object).getOtherId();
            if (realmGet$otherId != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.otherIdIndex, rowIndex, realmGet$otherId, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.otherIdIndex, rowIndex, false);
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.tsIndex, rowIndex, ((MessageModel)object).getUpdatedAt(), false);
            String realmGet$extra = ((MessageModel)object).getExtra();
            if (realmGet$extra != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.transIndex, rowIndex, realmGet$extra, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.transIndex, rowIndex, false);
            }

            ChatBadge chatBadgeObj = ((MessageModel)object).getBadge();
            if (chatBadgeObj != null) {
                Long cacheChatBadge = cache.get(chatBadgeObj);
                if (cacheChatBadge == null) {
                    cacheChatBadge = ChatBadgeProxy.insert(realm, chatBadgeObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.giftIndex, rowIndex, cacheChatBadge, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.giftIndex, rowIndex);
            }
            String realmGet$msgs = ((MessageModel)object).getKey();
            if (realmGet$msgs != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.msgsIndex, rowIndex, realmGet$msgs, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.msgsIndex, rowIndex, false);
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.updatedAtIndex, rowIndex, ((MessageModel)object).getVersion(), false);
            Number realmGet$deletedAt = ((MessageModel)object).getDeletedAt();
            if (realmGet$deletedAt != null) {
                Table.nativeSetLong(tableNativePtr, columnInfo.removedAtIndex, rowIndex, realmGet$deletedAt.longValue(), false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.removedAtIndex, rowIndex, false);
            }
            String realmGet$summary = ((MessageModel)object).getSummary();
            if (realmGet$summary != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.linkIdIndex, rowIndex, realmGet$summary, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.linkIdIndex, rowIndex, false);
            }
        }
    }

    @Override
    public String toString() {
        // An object that is no longer valid prints a fixed marker instead of reading its row.
        if (!RealmObject.isValid(this)) { return "Invalid object"; }
        StringBuilder stringBuilder = new StringBuilder("Message = proxy[");
        stringBuilder.append("{_id:");
        stringBuilder.append(getId() != null ? getId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{uid:");
        stringBuilder.append(getUid() != null ? getUid() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{otherId:");
        stringBuilder.append(getOtherId() != null ? getOtherId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ts:");
        stringBuilder.append(getUpdatedAt());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{trans:");
        stringBuilder.append(getExtra() != null ? getExtra() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{gift:");
        // The gift link is shown only as the literal Gift or null, never its contents.
        stringBuilder.append(getBadge() != null ? "Gift" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{msgs:");
        stringBuilder.append(getKey() != null ? getKey() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{updatedAt:");
        stringBuilder.append(getVersion());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{removedAt:");
        stringBuilder.append(getDeletedAt() != null ? getDeletedAt() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{linkId:");
        stringBuilder.append(getSummary() != null ? getSummary() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Hashes the realm path, table name and row index, the same three things equals compares,
        // so equal proxies hash alike.
        String realmName = proxyState.realm.configuration.canonicalPath;
        String tableName = proxyState.row.getTable().getName();
        long rowIndex = proxyState.row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into 32 bits: row 5 gives 5, while row 4294967297 gives
        // 4294967297 ^ 1 = 4294967296, which casts to the int 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Two proxies are equal when they share realm path, table and row index; field values are
        // not compared, and a MessageProxy never equals an object of another class.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageProxy aChatSettingRecord = (MessageProxy)o;

        String path = proxyState.realm.configuration.canonicalPath;
        String otherPath = aChatSettingRecord.proxyState.realm.configuration.canonicalPath;
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.row.getTable().getName();
        String otherTableName = aChatSettingRecord.proxyState.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (proxyState.row.getIndex() != aChatSettingRecord.proxyState.row.getIndex()) return false;

        return true;
    }

}

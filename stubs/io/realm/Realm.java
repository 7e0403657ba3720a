// Stands in for Realm's object store (io.realm.Realm): tables of rows kept as JSON in the app's files dir.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Realm extends BaseRealm {
    static RealmConfiguration defaultConfiguration;
    static final ReentrantLock writeLock = new ReentrantLock();
    static final Map<Class<?>, Map<String, Field>> columnCache = new ConcurrentHashMap<>();
    static final Gson gson = new Gson();

    JsonObject tables;
    boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        defaultConfiguration = new RealmConfiguration(new File(context.getFilesDir(), "default.realm.json"));
    }

    /**
     * Each call builds a new instance and rereads the file, unlike Realm, which returns a cached,
     * reference-counted instance per thread.
     */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(configuration);
    }

    Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.tables = load();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        inTransaction = true;
        tables = load(); // a write starts from the latest committed state
    }

    public void commitTransaction() {
        checkInTransaction();
        File file = configuration.file();
        try {
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), tables.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            endTransaction();
        }
    }

    public void cancelTransaction() {
        checkInTransaction();
        tables = load();
        endTransaction();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkWrite();
        for (RealmModel object : objects) {
            upsert(object, primaryKey(object.getClass()));
        }
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        checkWrite();
        // The result is a detached copy, not a managed proxy as in Realm, so later field writes on
        // it are not stored.
        return fromRow(classOf(object), upsert(object, primaryKey(object.getClass())), true);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        checkWrite();
        String key = primaryKey(object.getClass());
        if (key != null && find(table(object.getClass()), key, toRow(object).get(key)) >= 0) {
            throw new IllegalArgumentException("Primary key value already exists: " + toRow(object).get(key));
        }
        return fromRow(classOf(object), upsert(object, null), true);
    }

    public void close() {
        if (inTransaction) {
            cancelTransaction(); // an uncommitted write is dropped, as Realm does
        }
        closed = true;
    }

    // ---- the store ----

    void checkWrite() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private void checkInTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void endTransaction() {
        inTransaction = false;
        writeLock.unlock();
    }

    private JsonObject load() {
        File file = configuration.file();
        if (!file.exists()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    JsonArray table(Class<?> clazz) {
        JsonArray rows = tables.getAsJsonArray(clazz.getSimpleName());
        if (rows == null) {
            rows = new JsonArray();
            tables.add(clazz.getSimpleName(), rows);
        }
        return rows;
    }

    private JsonObject upsert(RealmModel object, String key) {
        JsonArray rows = table(object.getClass());
        JsonObject row = toRow(object);
        int index = key == null ? -1 : find(rows, key, row.get(key));
        if (index >= 0) {
            rows.set(index, row);
        } else {
            rows.add(row);
        }
        return row;
    }

    private static int find(JsonArray rows, String column, JsonElement value) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getAsJsonObject().get(column).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private static <E> Class<E> classOf(E object) {
        return (Class<E>) object.getClass();
    }

    /** Column name -> field: a field's column is its @RealmField name, else the field name. */
    static Map<String, Field> columns(Class<?> clazz) {
        return columnCache.computeIfAbsent(clazz, c -> {
            Map<String, Field> columns = new LinkedHashMap<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    // Fields marked @Ignore still become columns here, unlike Realm, which skips
                    // them as it does static and transient fields.
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    RealmField named = field.getAnnotation(RealmField.class);
                    String name = named == null ? field.getName()
                            : !named.value().isEmpty() ? named.value() : !named.name().isEmpty() ? named.name() : field.getName();
                    columns.put(name, field);
                }
            }
            return columns;
        });
    }

    static String primaryKey(Class<?> clazz) {
        for (Map.Entry<String, Field> column : columns(clazz).entrySet()) {
            if (column.getValue().isAnnotationPresent(PrimaryKey.class)) {
                return column.getKey();
            }
        }
        return null;
    }

    static JsonObject toRow(Object object) {
        JsonObject row = new JsonObject();
        try {
            for (Map.Entry<String, Field> column : columns(object.getClass()).entrySet()) {
                Object value = column.getValue().get(object);
                // A linked RealmModel is stored as a nested copy inside the parent row, unlike
                // Realm, which keeps linked objects as rows of their own table.
                row.add(column.getKey(), value == null ? JsonNull.INSTANCE
                        : value instanceof RealmModel ? toRow(value) : gson.toJsonTree(value));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return row;
    }

    /** A detached copy of a row; model constructors are not run. */
    <E> E fromRow(Class<E> clazz, JsonObject row, boolean managed) {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            E object = clazz.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, clazz));
            for (Map.Entry<String, Field> column : columns(clazz).entrySet()) {
                JsonElement value = row.get(column.getKey());
                Field field = column.getValue();
                if (value != null && !value.isJsonNull()) {
                    field.set(object, RealmModel.class.isAssignableFrom(field.getType())
                            ? fromRow(field.getType(), value.getAsJsonObject(), false)
                            : gson.fromJson(value, field.getGenericType()));
                }
            }
            if (managed && object instanceof RealmObject) {
                ((RealmObject) object).realm = this;
                ((RealmObject) object).row = row;
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

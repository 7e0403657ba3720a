// Stands in for Realm's io.realm.RealmQuery: conditions on the stand-in store's columns.
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<JsonObject>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        String column = checkColumn(clazz, fieldName);
        conditions.add(row -> {
            JsonElement cell = row.get(column);
            return Objects.equals(value, cell == null || cell.isJsonNull() ? null : cell.getAsString());
        });
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return compare(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return compare(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return compare(fieldName, value, c -> c > 0);
    }

    private RealmQuery<E> compare(String fieldName, long value, Predicate<Integer> test) {
        String column = checkColumn(clazz, fieldName);
        conditions.add(row -> {
            JsonElement cell = row.get(column);
            return cell != null && !cell.isJsonNull() && test.test(Long.compare(cell.getAsLong(), value));
        });
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkIfValid();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : realm.table(clazz)) {
            if (conditions.stream().allMatch(c -> c.test(row.getAsJsonObject()))) {
                rows.add(row.getAsJsonObject());
            }
        }
        return new RealmResults<>(realm, clazz, rows);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    static String checkColumn(Class<?> clazz, String fieldName) {
        if (!Realm.columns(clazz).containsKey(fieldName)) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        return fieldName;
    }
}

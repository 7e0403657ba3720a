// Stands in for Realm's io.realm.RealmResults: the rows a query matched, read as detached copies.
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<JsonObject> rows;

    RealmResults(Realm realm, Class<E> clazz, List<JsonObject> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        realm.checkIfValid();
        return realm.fromRow(clazz, rows.get(location), true);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        String column = RealmQuery.checkColumn(clazz, fieldName);
        Comparator<JsonObject> order = (a, b) -> compare(a.get(column), b.get(column));
        List<JsonObject> sorted = new ArrayList<>(rows);
        sorted.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return new RealmResults<>(realm, clazz, sorted);
    }

    public boolean deleteAllFromRealm() {
        realm.checkWrite();
        JsonArray table = realm.table(clazz);
        for (JsonObject row : rows) {
            table.remove(row);
        }
        return !rows.isEmpty();
    }

    private static int compare(JsonElement a, JsonElement b) {
        boolean hasA = a != null && !a.isJsonNull();
        boolean hasB = b != null && !b.isJsonNull();
        if (!hasA || !hasB) {
            return Boolean.compare(hasA, hasB); // null sorts first
        }
        JsonPrimitive pa = a.getAsJsonPrimitive();
        JsonPrimitive pb = b.getAsJsonPrimitive();
        return pa.isNumber() ? Long.compare(pa.getAsLong(), pb.getAsLong()) : pa.getAsString().compareTo(pb.getAsString());
    }
}

// Stands in for Realm's io.realm.internal.UncheckedRow (generated proxies only).
package io.realm.internal;

public abstract class UncheckedRow implements Row {
}

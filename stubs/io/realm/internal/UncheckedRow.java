// Stands in for Realm's io.realm.internal.UncheckedRow (generated proxies only; no job reaches it).
package io.realm.internal;

public abstract class UncheckedRow implements Row {
}

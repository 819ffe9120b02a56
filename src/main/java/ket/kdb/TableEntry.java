/*
 * Exposes one key and its value, as yielded when iterating a TableReadonly.
 */
package ket.kdb;

public interface TableEntry<K, V> {

  K getKey();

  V getValue();

}

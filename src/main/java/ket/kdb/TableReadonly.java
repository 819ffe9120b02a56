/*
 * Read-only keyed lookup whose entries can also be walked as TableEntry pairs.
 */
package ket.kdb;

public interface TableReadonly<K, V> extends Iterable<TableEntry<K, V>> {

  V get(K key);

}

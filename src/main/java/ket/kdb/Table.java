/*
 * Declares point access to keyed records: get, put and del by key.
 */
package ket.kdb;

public interface Table<K, V> {

  V get(K key);

  void put(K key, V record);

  void del(K key);

}

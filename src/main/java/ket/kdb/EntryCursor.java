/*
 * Pairs a mutable index with an entry of any type.
 */
package ket.kdb;

class EntryCursor<T>{

	public int index;
	public T entry;
	public EntryCursor(final int index, final T entry) {
		super();
		this.index = index;
		this.entry = entry;
	}
	
	
}

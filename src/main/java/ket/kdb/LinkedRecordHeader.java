package ket.kdb;

/**
 * Head of a linked record: the address of the next record with the same key prefix (page index 0
 * ends the chain), in Pointer's 10-byte address layout, then the key length and the key.
 */
class LinkedRecordHeader extends Address {
	public static final int SIZE = 10 + Integer.BYTES;

	public int keyLength;
	public byte[] key;

	public final void load(PageView pv, int offset) {
		pageIndex = pv.getInt(offset);
		pageOffset = pv.getShort(offset + 4);
		dataLength = pv.getInt(offset + 6);
		keyLength = pv.getInt(offset + 10);
		key = pv.getBytes(offset + SIZE, keyLength);
	}

	public final void save(PageView pv, int offset) {
		pv.setInt(offset, pageIndex);
		pv.setShort(offset + 4, pageOffset);
		pv.setInt(offset + 6, dataLength);
		pv.setInt(offset + 10, keyLength);
		pv.setBytes(offset + SIZE, key);
	}
}

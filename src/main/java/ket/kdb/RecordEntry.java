/*
 * Holds a fixed 20-byte index record that pairs up to nine leading key bytes with a storage
 * address, and reads or writes that record at a given offset of a PageView. A positive prefix
 * length means the whole short key is stored. A negative one marks a longer key that is kept as
 * its first nine bytes, and match() compares against those.
 */
package ket.kdb;

import java.util.Arrays;

class RecordEntry extends Address {

  /**
   * The record layout is 9 prefix bytes at 0, a length byte at 9, a 2-byte page offset at 10, a
   * 4-byte page index at 12 and a 4-byte data length at 16.
   */
  private static final int KEYPREFIX_OFFSET = 0x00;
  private static final int KEYPREFIX_LENGTH_OFFSET = 0x09;
  private static final int PAGEOFFSET_OFFSET = 0x0a;
  private static final int PAGEINDEX_OFFSET = 0x0c;
  private static final int DATA_LENGTH_OFFSET = 0x10;
  public static final int SIZE = 0x0014;
  static final int MAX_KEYPREFIX_LENGTH = 0x09;

  public byte[] keyPrefix;
  public byte keyPrefixLength;

  public static final boolean isShortKey(int keyLength) {
    return keyLength < MAX_KEYPREFIX_LENGTH;
  }

  public RecordEntry() {
  }

  public RecordEntry(Address addr) {
    super(addr);
  }

  public RecordEntry(Address addr, byte[] key) {
    super(addr);
    this.keyPrefixLength = (byte) key.length;
    this.keyPrefix = key.clone();
  }

  /**
   * Keeps exactly nine bytes and pads keys shorter than nine with zeros.
   */
  public RecordEntry(Address addr, byte keyPrefixLength, byte[] key) {
    super(addr);
    this.keyPrefixLength = keyPrefixLength;
    this.keyPrefix = Arrays.copyOfRange(key, 0, MAX_KEYPREFIX_LENGTH);
  }

  public final boolean isShortKey() {
    return isShortKey(keyPrefix.length);
  }

  public final boolean isInvalid() {
    return keyPrefixLength == -1 && keyPrefix.length == MAX_KEYPREFIX_LENGTH ||
        keyPrefixLength == -2 && keyPrefix.length == MAX_KEYPREFIX_LENGTH ||
        keyPrefixLength > 0 && keyPrefixLength < MAX_KEYPREFIX_LENGTH && keyPrefixLength == keyPrefix.length;
  }

  /**
   * For example, a 12-byte key matches an entry with a negative length when its first nine bytes
   * equal keyPrefix.
   */
  public final boolean match(byte[] key) {
    return keyPrefixLength > 0 && key.length == keyPrefixLength && Arrays.equals(key, keyPrefix) ||
        keyPrefixLength < 0 && key.length >= MAX_KEYPREFIX_LENGTH &&
            Arrays.equals(Arrays.copyOf(key, MAX_KEYPREFIX_LENGTH), keyPrefix);
  }

  public final void load(PageView pageView, int offset) {
    keyPrefixLength = pageView.getByte(offset + KEYPREFIX_LENGTH_OFFSET);
    // A negative length still reads nine prefix bytes, because the length byte then only flags a
    // long key.
    keyPrefix = pageView.getBytes(offset + KEYPREFIX_OFFSET, keyPrefixLength < 0 ? MAX_KEYPREFIX_LENGTH : keyPrefixLength);
    pageOffset = pageView.getShort(offset + PAGEOFFSET_OFFSET);
    pageIndex = pageView.getInt(offset + PAGEINDEX_OFFSET);
    dataLength = pageView.getInt(offset + DATA_LENGTH_OFFSET);
  }

  public final void save(PageView pageView, int offset) {
    pageView.setBytes(offset + KEYPREFIX_OFFSET, keyPrefix);
    pageView.setByte(offset + KEYPREFIX_LENGTH_OFFSET, keyPrefixLength);
    pageView.setShort(offset + PAGEOFFSET_OFFSET, pageOffset);
    pageView.setInt(offset + PAGEINDEX_OFFSET, pageIndex);
    pageView.setInt(offset + DATA_LENGTH_OFFSET, dataLength);
  }

}

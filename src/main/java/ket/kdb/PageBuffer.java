/*
 * Keeps a run of pages in one array, page p of the file lying at array offset (p - range.from) *
 * Page.SIZE, with ints and shorts read and written big-endian through the wrapping ByteBuffer.
 * Every mutator calls beforeWrite first, so the CloneOnWrite sees the content before it changes;
 * getters and the dirty-flag methods skip it. Writes never set dirty flags themselves; callers
 * must.
 */
package ket.kdb;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Pages held in one byte array, with a dirty flag per page. A buffer given a CloneOnWrite hands
 * itself to it before every change, so a checkpoint still saving the old content keeps a copy.
 */
class PageBuffer extends PageView {
	private final byte[] data;
	private final ByteBuffer bb;
	private final boolean[] dirty;
	protected final CloneOnWrite cow;

	public PageBuffer(Range range) {
		this(range, null);
	}

	protected PageBuffer(Range range, CloneOnWrite cow) {
		super(range);
		this.data = new byte[range.size() * Page.SIZE];
		this.bb = ByteBuffer.wrap(data);
		this.dirty = new boolean[range.size()];
		this.cow = cow;
	}

	/**
	 * The copy has no CloneOnWrite and all pages clean, so its later writes are reported to no
	 * one.
	 */
	public PageBuffer clonePageBuffer() {
		PageBuffer pb = new PageBuffer(range);
		System.arraycopy(data, 0, pb.data, 0, data.length);
		return pb;
	}

	private void beforeWrite() {
		if (cow != null) {
			cow.write(this);
		}
	}

	@Override
	public void setDirty(int pageIndex) {
		// pageIndex is a file page index; one outside range throws ArrayIndexOutOfBoundsException.
		dirty[pageIndex - range.from] = true;
	}

	@Override
	public void setDirty(Range range) {
		for (int i : range) {
			setDirty(i);
		}
	}

	@Override
	public void setAllDirty() {
		Arrays.fill(dirty, true);
	}

	public boolean isDirty(int pageIndex) {
		return dirty[pageIndex - range.from];
	}

	public void clearAllDirty() {
		Arrays.fill(dirty, false);
	}

	/**
	 * Bit i counts from the first byte, lowest bit first.
	 */
	public void setBits(Range bits) {
		beforeWrite();
		for (int i : bits) {
			// Bit 10, for example, is bit 2 of byte 1.
			data[i >> 3] |= 1 << (i & 7);
		}
	}

	public void clearBits(Range bits) {
		beforeWrite();
		for (int i : bits) {
			data[i >> 3] &= ~(1 << (i & 7));
		}
	}

	public boolean isBitSet(int i) {
		return (data[i >> 3] & (1 << (i & 7))) != 0;
	}

	public boolean isBitClear(int i) {
		return !isBitSet(i);
	}

	@Override
	public void getBytes(int offset, byte[] bs, int bsOffset, int len) {
		System.arraycopy(data, offset, bs, bsOffset, len);
	}

	@Override
	public boolean testSameArray(byte[] vs) {
		// An identity test: true only for this buffer's own array, never for an equal copy.
		return data == vs;
	}

	@Override
	public void setBytes(int offset, byte[] src, int srcOffset, int len) {
		beforeWrite();
		System.arraycopy(src, srcOffset, data, offset, len);
	}

	@Override
	public void copyRangeOf(int dstOffset, PageView src, int srcOffset, int len) {
		beforeWrite();
		src.getBytes(srcOffset, data, dstOffset, len);
	}

	@Override
	public int getInt(int index) {
		return bb.getInt(index);
	}

	@Override
	public void setInt(int index, int value) {
		beforeWrite();
		bb.putInt(index, value);
	}

	@Override
	public short getShort(int index) {
		return bb.getShort(index);
	}

	@Override
	public void setShort(int index, short value) {
		beforeWrite();
		bb.putShort(index, value);
	}

	@Override
	public byte getByte(int index) {
		return data[index];
	}

	@Override
	public void setByte(int index, byte value) {
		beforeWrite();
		data[index] = value;
	}

	/**
	 * Writes the given pages of this buffer at offset in the file.
	 */
	@Override
	public void save(DBFile dbFile, long offset, Range range) {
		// Only the array offset is derived: saving page 5 of a buffer starting at page 4 writes
		// from array offset Page.SIZE.
		dbFile.write(offset, data, (range.from - this.range.from) * Page.SIZE, range.size() * Page.SIZE);
	}

	@Override
	public boolean tryLoad(DBFile dbFile, long offset, Range range) {
		// Loading replaces content, so the CloneOnWrite is told first, as for any other write.
		beforeWrite();
		return dbFile.read(offset, data, (range.from - this.range.from) * Page.SIZE, range.size() * Page.SIZE);
	}
}

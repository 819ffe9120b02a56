/*
 * Lets a checkpoint write out a buffer's pages through a CloneOnWrite, whose range becomes this
 * view's range. save goes to the cow, and release hands the reader's hold back through
 * readerRelease once saving is done. Every other PageView operation throws
 * UnsupportedOperationException, so this view can never be used to read, change, mark or load
 * pages.
 */
package ket.kdb;

/**
 * A checkpoint's reader of a buffer's pages through its CloneOnWrite: it can only save them and
 * then be released. Reading or changing its bytes is not supported.
 */
class PageViewWithReader extends PageView {
	/**
	 * Source of both the range and the bytes that save writes.
	 */
	private final CloneOnWrite cow;

	public PageViewWithReader(CloneOnWrite cow) {
		super(cow.getRange());
		this.cow = cow;
	}

	@Override
	public void save(DBFile dbFile, long offset, Range range) {
		// The bytes come from cow, so a page changed after the reader was gathered is still saved
		// with its gathered content, as PageLayerTest checks.
		cow.save(dbFile, offset, range);
	}

	public void release() {
		// Call this after saving, since it ends this reader's hold on cow.
		cow.readerRelease();
	}

	/**
	 * Shared by every unsupported method, so each one throws a new exception with the same
	 * message.
	 */
	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("a checkpoint reader only saves its pages");
	}

	@Override
	public boolean tryLoad(DBFile dbFile, long offset, Range range) {
		// A reader cannot be a load target, so loading is refused like every other operation.
		throw unsupported();
	}

	@Override
	public void setDirty(int pageIndex) {
		throw unsupported();
	}

	@Override
	public void setDirty(Range range) {
		throw unsupported();
	}

	@Override
	public void setAllDirty() {
		throw unsupported();
	}

	@Override
	public void getBytes(int offset, byte[] bs, int bsOffset, int len) {
		throw unsupported();
	}

	@Override
	public boolean testSameArray(byte[] vs) {
		throw unsupported();
	}

	@Override
	public void setBytes(int offset, byte[] data, int dataOffset, int len) {
		throw unsupported();
	}

	@Override
	public void copyRangeOf(int dstOffset, PageView src, int srcOffset, int len) {
		throw unsupported();
	}

	@Override
	public int getInt(int index) {
		throw unsupported();
	}

	@Override
	public void setInt(int index, int value) {
		throw unsupported();
	}

	@Override
	public short getShort(int index) {
		throw unsupported();
	}

	@Override
	public void setShort(int index, short value) {
		throw unsupported();
	}

	@Override
	public byte getByte(int index) {
		throw unsupported();
	}

	@Override
	public void setByte(int index, byte value) {
		throw unsupported();
	}
}

/*
 * Gives a view over some whole pages of one PageBuffer, addressed from the view's own first page.
 * Every byte, short and int access adds the fixed byte distance base to the caller's offset and
 * hands it to the buffer. Dirty marks, saves, loads and testSameArray go to the buffer unchanged,
 * so the view holds no page data or state of its own.
 */
package ket.kdb;

/**
 * A window of whole pages on one buffer. Offsets are relative to the window's own first page;
 * dirty marks, saves and loads go to the buffer.
 */
class PageViewSection extends PageView {
	private final PageBuffer pb;
	/**
	 * Byte distance from the buffer's first page to this view's first page. For example, a buffer
	 * starting at page 5 and a view starting at page 7 give base = 2 * Page.SIZE, so view offset
	 * 10 reads buffer byte 2 * Page.SIZE + 10.
	 */
	private final int base;

	public PageViewSection(Range range, PageBuffer pb) {
		super(range);
		this.pb = pb;
		this.base = (range.from - pb.range.from) * Page.SIZE;
	}

	@Override
	public void setDirty(int pageIndex) {
		// Page indexes are passed through as they are, unlike byte offsets, which are shifted by
		// base.
		pb.setDirty(pageIndex);
	}

	@Override
	public void setDirty(Range range) {
		pb.setDirty(range);
	}

	@Override
	public void setAllDirty() {
		// Marks only this view's page range in the buffer, not the buffer's whole range.
		pb.setDirty(range);
	}

	@Override
	public void getBytes(int offset, byte[] bs, int bsOffset, int len) {
		pb.getBytes(base + offset, bs, bsOffset, len);
	}

	@Override
	public boolean testSameArray(byte[] vs) {
		return pb.testSameArray(vs);
	}

	@Override
	public void setBytes(int offset, byte[] data, int dataOffset, int len) {
		pb.setBytes(base + offset, data, dataOffset, len);
	}

	@Override
	public void copyRangeOf(int dstOffset, PageView src, int srcOffset, int len) {
		// Only the destination offset is shifted; srcOffset stays relative to src.
		pb.copyRangeOf(base + dstOffset, src, srcOffset, len);
	}

	@Override
	public int getInt(int index) {
		return pb.getInt(base + index);
	}

	@Override
	public void setInt(int index, int value) {
		pb.setInt(base + index, value);
	}

	@Override
	public short getShort(int index) {
		return pb.getShort(base + index);
	}

	@Override
	public void setShort(int index, short value) {
		pb.setShort(base + index, value);
	}

	@Override
	public byte getByte(int index) {
		return pb.getByte(base + index);
	}

	@Override
	public void setByte(int index, byte value) {
		pb.setByte(base + index, value);
	}

	@Override
	public void save(DBFile dbFile, long offset, Range range) {
		// The caller's range goes to the buffer as it is, with no shift by base.
		pb.save(dbFile, offset, range);
	}

	@Override
	public boolean tryLoad(DBFile dbFile, long offset, Range range) {
		return pb.tryLoad(dbFile, offset, range);
	}
}

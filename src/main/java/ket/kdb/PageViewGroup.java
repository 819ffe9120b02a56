/*
 * Joins views of adjacent page ranges so that offsets count from the group's first page. Byte
 * reads and writes go through forParts, which splits them at view edges; ints and shorts are built
 * from bytes in big-endian order, so a value that spans two views still reads whole. Dirty flags,
 * save and load go to whichever views cover the page or range.
 */
package ket.kdb;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Consecutive views seen as one; a read or write may cross from one view into the next.
 */
class PageViewGroup extends PageView {
	private final List<PageView> views;

	private interface Part {
		void apply(PageView pv, int pvOffset, int partOffset, int len);
	}

	public PageViewGroup(Range range, List<PageView> views) {
		super(range);
		this.views = views;
	}

	/**
	 * Hands each view's share of the bytes [offset, offset + len) to part.
	 */
	private void forParts(int offset, int len, Part part) {
		for (PageView pv : views) {
			// Example: group from page 10 and view from page 11 give start = Page.SIZE; a 4-byte
			// write at Page.SIZE - 2 gives that view pvOffset 0, partOffset 2 and length 2.
			int start = (pv.range.from - range.from) * Page.SIZE;
			int from = Math.max(offset, start);
			int to = Math.min(offset + len, start + pv.getDataSize());
			if (from < to) {
				part.apply(pv, from - start, from - offset, to - from);
			}
		}
	}

	private static Range intersect(Range a, Range b) {
		int from = Math.max(a.from, b.from);
		int to = Math.min(a.to, b.to);
		// Null means no overlap, so views outside the range are skipped.
		return from < to ? new Range(from, to) : null;
	}

	@Override
	public void setDirty(int pageIndex) {
		for (PageView pv : views) {
			// Every view holding the page is marked; a page in no view is ignored.
			if (pv.range.contains(pageIndex)) {
				pv.setDirty(pageIndex);
			}
		}
	}

	@Override
	public void setDirty(Range range) {
		for (int i : range) {
			setDirty(i);
		}
	}

	@Override
	public void setAllDirty() {
		for (PageView pv : views) {
			pv.setAllDirty();
		}
	}

	@Override
	public void getBytes(int offset, final byte[] bs, final int bsOffset, int len) {
		forParts(offset, len, (pv, pvOffset, partOffset, n) -> pv.getBytes(pvOffset, bs, bsOffset + partOffset, n));
	}

	@Override
	public boolean testSameArray(byte[] vs) {
		for (PageView pv : views) {
			if (pv.testSameArray(vs)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setBytes(int offset, final byte[] data, final int dataOffset, int len) {
		forParts(offset, len, (pv, pvOffset, partOffset, n) -> pv.setBytes(pvOffset, data, dataOffset + partOffset, n));
	}

	@Override
	public void copyRangeOf(int dstOffset, PageView src, int srcOffset, int len) {
		// A temporary array sits between src and this group, because the destination may span
		// views.
		setBytes(dstOffset, src.getBytes(srcOffset, len));
	}

	@Override
	public int getInt(int index) {
		// Built from bytes because the four may lie in two views; ByteBuffer.wrap reads
		// big-endian, like PageBuffer.
		return ByteBuffer.wrap(getBytes(index, Integer.BYTES)).getInt();
	}

	@Override
	public void setInt(int index, int value) {
		setBytes(index, ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
	}

	@Override
	public short getShort(int index) {
		return ByteBuffer.wrap(getBytes(index, Short.BYTES)).getShort();
	}

	@Override
	public void setShort(int index, short value) {
		setBytes(index, ByteBuffer.allocate(Short.BYTES).putShort(value).array());
	}

	@Override
	public byte getByte(int index) {
		return getBytes(index, 1)[0];
	}

	@Override
	public void setByte(int index, byte value) {
		setBytes(index, new byte[] { value });
	}

	@Override
	public void save(DBFile dbFile, long offset, Range range) {
		for (PageView pv : views) {
			Range part = intersect(range, pv.range);
			if (part != null) {
				// The file offset moves by whole pages from range.from: range from 10 at offset X
				// and a view from 12 write at X + 2 * Page.SIZE; the long cast keeps large offsets
				// from overflowing.
				pv.save(dbFile, offset + (part.from - range.from) * (long) Page.SIZE, part);
			}
		}
	}

	@Override
	public boolean tryLoad(DBFile dbFile, long offset, Range range) {
		boolean bOK = true;
		for (PageView pv : views) {
			Range part = intersect(range, pv.range);
			if (part != null) {
				// Every overlapping view is tried even after one fails, and the result is false if
				// any of them was.
				bOK &= pv.tryLoad(dbFile, offset + (part.from - range.from) * (long) Page.SIZE, part);
			}
		}
		return bOK;
	}
}

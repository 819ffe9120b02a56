/*
 * Abstract view over a contiguous range of page indices, with byte accessors whose offsets are
 * relative to the view's first page, plus save and load to a DBFile. The save, load and tryLoad
 * overloads all lead into the abstract save(DBFile, long, Range) and tryLoad(DBFile, long, Range).
 * Without an offset they use range.from times Page.SIZE, so a page sits at its own index in the
 * file; Log passes a log-file offset instead.
 */
package ket.kdb;

abstract class PageView implements RangeIndexed
{
	protected final Range range;
	
	protected PageView(Range range)
	{
		this.range = range;
	}

	@Override
	public final Range range() { return this.range; }
	
	public final int getPageCount() { return this.range.size(); }
	/**
	 * Size in bytes, e.g. a 3-page range gives 12288.
	 */
	public final int getDataSize() { return this.range.size() * Page.SIZE; }
	
	public abstract void setDirty(int pageIndex);
	public abstract void setDirty(Range range);
	public abstract void setAllDirty();
	
	public final byte[] getBytes(int offset, int len)
	{
		byte[] bs = new byte[len];
		getBytes(offset, bs, 0, len);
		return bs;
	}
	
	public abstract void getBytes(int offset, byte[] bs, int bsOffset, int len);
	
	public abstract boolean testSameArray(byte[] vs);
	
	public final void setBytes(int offset, byte[] data)
	{
		setBytes(offset, data, 0, data.length);
	}
	
	public abstract void setBytes(int offset, byte[] data, int dataOffset, int len);

	public abstract void copyRangeOf(int dstOffset, PageView src, int srcOffset, int len);
	
	public abstract int getInt(int index);
	public abstract void setInt(int index, int value);
	
	public abstract short getShort(int index);
	public abstract void setShort(int index, short value);

	public abstract byte getByte(int index);
	public abstract void setByte(int index, byte value);
	
	public final void save(DBFile dbFile)
	{
		save(dbFile, range.from * (long) Page.SIZE);
	}
	
	public final void save(DBFile dbFile, Range range)
	{
		save(dbFile, range.from * (long) Page.SIZE, range);
	}
	
	public final void load(DBFile dbFile)
	{
		load(dbFile, range.from * (long) Page.SIZE);
	}
	
	public final void load(DBFile dbFile, Range range)
	{
		load(dbFile, range.from * (long) Page.SIZE, range);
	}
	
	public final boolean tryLoad(DBFile dbFile)
	{
		return tryLoad(dbFile, range.from * (long) Page.SIZE);
	}
	
	public final boolean tryLoad(DBFile dbFile, Range range)
	{
		return tryLoad(dbFile, range.from * (long) Page.SIZE, range);
	}
	
	public final void save(DBFile dbFile, long offset)
	{
		save(dbFile, offset, range);
	}
	
	public abstract void save(DBFile dbFile, long offset, Range range);
	
	public final void load(DBFile dbFile, long offset)
	{
		load(dbFile, offset, range);
	}
	
	/**
	 * Turns a false from tryLoad into an Error, for callers that need the data to be there.
	 */
	public final void load(DBFile dbFile, long offset, Range range)
	{
		if (!tryLoad(dbFile, offset, range))
			throw new Error("DBError: load failed");
	}
	
	public final boolean tryLoad(DBFile dbFile, long offset)
	{
		return tryLoad(dbFile, offset, range);
	}
	
	public abstract boolean tryLoad(DBFile dbFile, long offset, Range range);
	
}

/*
 * Locates one stored item inside a PageView from an Address, then reads or writes its bytes as a
 * raw value, as a linked record (header, key, value) or as an Address written back in place.
 */
package ket.kdb;

class Pointer
{
	// PageView range coordinate
	private int dataOffset;
	private int dataLength;
	
	private final PageView pv;
	
	public Pointer(Address addr, PageView pv)
	{
		// Turns an absolute page index into a byte offset within the view: a view starting at page
		// 10 and an address at page 12, offset 100 give 2 * 4096 + 100 = 8292.
		this.dataOffset = (addr.pageIndex - pv.range().from) * Page.SIZE + addr.pageOffset;
		this.dataLength = addr.dataLength;
		
		this.pv = pv; // assert addr is in pv
	}
	
	public final byte[] getValue()
	{
		return pv.getBytes(this.dataOffset, this.dataLength);
	}
	
	public final void putData(byte[] data)
	{
		pv.setBytes(this.dataOffset, data);
	}
	
	public final void getLinkedRecordHeader(LinkedRecordHeader linkedRecordHeader)
	{
		linkedRecordHeader.load(pv, this.dataOffset);
	}
	
	// record layout: header (10 bytes), key length (int), key, value
	public final byte[] getLinkedRecordValue(byte[] key)
	{
		// The value starts after the header and the key bytes and takes the rest of dataLength.
		return pv.getBytes(this.dataOffset + LinkedRecordHeader.SIZE + key.length, this.dataLength - (LinkedRecordHeader.SIZE + key.length));
	}
	
	public final void putLinkedRecord(LinkedRecordHeader linkedRecordHeader, byte[] data)
	{ 
		linkedRecordHeader.save(pv, this.dataOffset);
		pv.setBytes(this.dataOffset + LinkedRecordHeader.SIZE + linkedRecordHeader.keyLength, data);
	}
	
	// address layout: page index (int), page offset (short), data length (int)
	public final void putValuePointer(Address addr)
	{
		pv.setInt(this.dataOffset + 0, addr.pageIndex);
		pv.setShort(this.dataOffset + 4, addr.pageOffset);
		pv.setInt(this.dataOffset + 6, addr.dataLength);
	}
	
	public final void setDirty()
	{
		// The item's byte range is divided by Page.SIZE and shifted by the view's first page index
		// before being passed to setDirty.
		pv.setDirty( new Range(this.dataOffset, this.dataOffset + this.dataLength).div(Page.SIZE).add(pv.range().from) );
	}
}

package ket.kdb;

/**
 * Where data lies in a table file: its first page, the byte offset in that page and its length.
 */
class Address {
	public int pageIndex;
	public short pageOffset;
	public int dataLength;

	public Address() {
	}

	public Address(Address addr) {
		this.pageIndex = addr.pageIndex;
		this.pageOffset = addr.pageOffset;
		this.dataLength = addr.dataLength;
	}
}

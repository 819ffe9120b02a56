/*
 * Fixed 4096-byte page and a round-up page count, e.g. 100 or 4096 bytes give 1, 4097 give 2.
 */
package ket.kdb;

class Page
{
	public static final int SIZE = 0x1000; // 4096
	public static final int getCount(int dataLength)
	{
		return (dataLength + Page.SIZE - 1) / Page.SIZE;
	}
}

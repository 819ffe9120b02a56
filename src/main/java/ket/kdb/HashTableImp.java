package ket.kdb;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A hash table in one file. The table meta page says where the slot area lies and how many
 * entries there are. The slot area is an array of RecordEntry slots, found by linear probing from
 * the hash of the key (of its 9-byte prefix for a longer key). A key of up to 8 bytes stands whole
 * in its slot, which points at the value. A longer key's slot points at a chain of linked records
 * (header, key length, key, value), one for each key that shares the prefix. Every value and
 * record starts on pages of its own. The slot area is pinned in the cache and doubles when half
 * full; other pages are looked up anew on every call, as a checkpoint may evict them.
 */
class HashTableImp extends AbstractTable {
	private static final int SLOTS_PER_PAGE = Page.SIZE / RecordEntry.SIZE;
	private static final int SLOT_PAGEINDEX_OFFSET = 0;
	private static final int SLOT_PAGECOUNT_OFFSET = 4;
	private static final int ENTRY_COUNT_OFFSET = 8;
	private static final byte LONG_KEY = -1;

	private PageView slots;
	private int slotCount;
	private int entryCount;

	private static final class Entry implements TableEntry<byte[], byte[]> {
		private final byte[] key;
		private final byte[] value;

		Entry(byte[] key, byte[] value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public byte[] getKey() {
			return key;
		}

		@Override
		public byte[] getValue() {
			return value;
		}
	}

	public HashTableImp(String name, String fileName, boolean bStandAlone) {
		super(name, fileName, bStandAlone);
	}

	/**
	 * A new or cleared file gets an empty one-page slot area.
	 */
	@Override
	public void loadTable() {
		PageView pvMeta = bufferManager.findPage(BufferManager.TABLE_META_PAGEINDEX);
		int from = pvMeta.getInt(SLOT_PAGEINDEX_OFFSET);
		int count = pvMeta.getInt(SLOT_PAGECOUNT_OFFSET);
		entryCount = pvMeta.getInt(ENTRY_COUNT_OFFSET);
		if (count == 0) {
			setSlots(allocSlots(1));
		} else {
			setSlots(bufferManager.findPages(new Range(from, from + count)));
		}
	}

	private PageView allocSlots(int pageCount) {
		PageView pv = bufferManager.allocPages(pageCount, false);
		pv.setBytes(0, new byte[pv.getDataSize()]);
		pv.setAllDirty();
		return pv;
	}

	private void setSlots(PageView pv) {
		slots = pv;
		slotCount = pv.getPageCount() * SLOTS_PER_PAGE;
		bufferManager.setPinRange(pv.range());
		saveMeta();
	}

	private void saveMeta() {
		PageView pvMeta = bufferManager.findPage(BufferManager.TABLE_META_PAGEINDEX);
		pvMeta.setInt(SLOT_PAGEINDEX_OFFSET, slots.range().from);
		pvMeta.setInt(SLOT_PAGECOUNT_OFFSET, slots.getPageCount());
		pvMeta.setInt(ENTRY_COUNT_OFFSET, entryCount);
		pvMeta.setDirty(BufferManager.TABLE_META_PAGEINDEX);
	}

	private static int slotOffset(int index) {
		return (index / SLOTS_PER_PAGE) * Page.SIZE + (index % SLOTS_PER_PAGE) * RecordEntry.SIZE;
	}

	/**
	 * A slot whose keyPrefixLength is 0 is empty.
	 */
	private static RecordEntry loadSlot(PageView pv, int index) {
		RecordEntry e = new RecordEntry();
		e.load(pv, slotOffset(index));
		return e;
	}

	private void saveSlot(int index, RecordEntry e) {
		e.save(slots, slotOffset(index));
		slots.setDirty(slots.range().from + slotOffset(index) / Page.SIZE);
	}

	/**
	 * The slot a key's probing starts at; prefix is the key itself, or its first 9 bytes.
	 */
	private int home(byte[] prefix) {
		int h = Arrays.hashCode(prefix);
		return ((h ^ (h >>> 16)) & Integer.MAX_VALUE) % slotCount;
	}

	private static byte[] prefixOf(byte[] key) {
		return RecordEntry.isShortKey(key.length) ? key : Arrays.copyOf(key, RecordEntry.MAX_KEYPREFIX_LENGTH);
	}

	/**
	 * The slot that holds the key (or its prefix), else the empty slot where it would go.
	 */
	private EntryCursor<RecordEntry> find(byte[] key) {
		int i = home(prefixOf(key));
		while (true) {
			RecordEntry e = loadSlot(slots, i);
			if (e.keyPrefixLength == 0 || e.match(key)) {
				return new EntryCursor<RecordEntry>(i, e);
			}
			i = (i + 1) % slotCount;
		}
	}

	private static Range pages(Address addr) {
		return new Range(addr.pageIndex, addr.pageIndex + Page.getCount(addr.pageOffset + addr.dataLength));
	}

	private Pointer pointer(Address addr) {
		return new Pointer(addr, bufferManager.findPages(pages(addr)));
	}

	/**
	 * Gives addr new pages for its dataLength; a length of 0 needs none.
	 */
	private Pointer alloc(Address addr) {
		addr.pageOffset = 0;
		if (addr.dataLength == 0) {
			addr.pageIndex = 0;
			return null;
		}
		PageView pv = bufferManager.allocPages(Page.getCount(addr.dataLength), false);
		addr.pageIndex = pv.range().from;
		return new Pointer(addr, pv);
	}

	private void free(Address addr) {
		if (addr.dataLength > 0) {
			bufferManager.freePages(pages(addr));
		}
	}

	private byte[] value(Address addr) {
		return addr.dataLength == 0 ? new byte[0] : pointer(addr).getValue();
	}

	private static LinkedRecordHeader header(Pointer p) {
		LinkedRecordHeader h = new LinkedRecordHeader();
		p.getLinkedRecordHeader(h);
		return h;
	}

	@Override
	public byte[] get(byte[] key) {
		RecordEntry e = find(key).entry;
		if (e.keyPrefixLength == 0) {
			return null;
		}
		if (RecordEntry.isShortKey(key.length)) {
			return value(e);
		}
		for (Address a = e; a.pageIndex != 0;) {
			Pointer p = pointer(a);
			LinkedRecordHeader h = header(p);
			if (Arrays.equals(h.key, key)) {
				return p.getLinkedRecordValue(key);
			}
			a = h;
		}
		return null;
	}

	/**
	 * The old value's space is freed and the new value gets space of its own size. A new long key
	 * goes to the head of its prefix's chain; a replaced record keeps its place in the chain.
	 */
	@Override
	public void put(byte[] key, byte[] value) {
		if ((entryCount + 1) * 2 > slotCount) {
			grow();
		}
		EntryCursor<RecordEntry> c = find(key);
		RecordEntry e = c.entry;
		if (RecordEntry.isShortKey(key.length)) {
			if (e.keyPrefixLength == 0) {
				++entryCount;
			} else {
				free(e);
			}
			Address a = new Address();
			a.dataLength = value.length;
			Pointer p = alloc(a);
			if (p != null) {
				p.putData(value);
				p.setDirty();
			}
			saveSlot(c.index, new RecordEntry(a, key));
			saveMeta();
			return;
		}

		Address prev = null;
		Address cur = e.keyPrefixLength == 0 ? null : e;
		LinkedRecordHeader h = null;
		while (cur != null) {
			h = header(pointer(cur));
			if (Arrays.equals(h.key, key)) {
				break;
			}
			prev = cur;
			cur = h.pageIndex == 0 ? null : h;
		}
		LinkedRecordHeader hNew;
		if (cur == null) {
			++entryCount;
			prev = null;
			hNew = new LinkedRecordHeader();
			if (e.keyPrefixLength != 0) {
				hNew.pageIndex = e.pageIndex;
				hNew.pageOffset = e.pageOffset;
				hNew.dataLength = e.dataLength;
			}
		} else {
			hNew = h;
			free(cur);
		}
		hNew.keyLength = key.length;
		hNew.key = key;

		Address a = new Address();
		a.dataLength = LinkedRecordHeader.SIZE + key.length + value.length;
		Pointer p = alloc(a);
		p.putLinkedRecord(hNew, value);
		p.setDirty();
		if (prev == null) {
			saveSlot(c.index, new RecordEntry(a, LONG_KEY, key));
		} else {
			Pointer pPrev = pointer(prev);
			pPrev.putValuePointer(a);
			pPrev.setDirty();
		}
		saveMeta();
	}

	@Override
	public void del(byte[] key) {
		EntryCursor<RecordEntry> c = find(key);
		RecordEntry e = c.entry;
		if (e.keyPrefixLength == 0) {
			return;
		}
		if (RecordEntry.isShortKey(key.length)) {
			free(e);
			removeSlot(c.index);
		} else {
			Address prev = null;
			Address a = e;
			LinkedRecordHeader h;
			while (true) {
				h = header(pointer(a));
				if (Arrays.equals(h.key, key)) {
					break;
				}
				if (h.pageIndex == 0) {
					return;
				}
				prev = a;
				a = h;
			}
			if (prev != null) {
				Pointer pPrev = pointer(prev);
				pPrev.putValuePointer(h);
				pPrev.setDirty();
			} else if (h.pageIndex != 0) {
				saveSlot(c.index, new RecordEntry(h, LONG_KEY, key));
			} else {
				removeSlot(c.index);
			}
			free(a);
		}
		--entryCount;
		saveMeta();
	}

	/**
	 * Empties the slot and moves later slots of the probe run back, so that every key stays
	 * reachable from its home slot without gaps.
	 */
	private void removeSlot(int i) {
		int j = i;
		while (true) {
			j = (j + 1) % slotCount;
			RecordEntry e = loadSlot(slots, j);
			if (e.keyPrefixLength == 0) {
				break;
			}
			int h = home(e.keyPrefix);
			if (i <= j ? (h <= i || h > j) : (h <= i && h > j)) {
				saveSlot(i, e);
				i = j;
			}
		}
		saveSlot(i, new RecordEntry(new Address(), new byte[0]));
	}

	/**
	 * Moves every slot into a slot area twice as large and frees the old one.
	 */
	private void grow() {
		PageView old = slots;
		int oldCount = slotCount;
		setSlots(allocSlots(old.getPageCount() * 2));
		for (int i = 0; i < oldCount; ++i) {
			RecordEntry e = loadSlot(old, i);
			if (e.keyPrefixLength != 0) {
				int j = home(e.keyPrefix);
				while (loadSlot(slots, j).keyPrefixLength != 0) {
					j = (j + 1) % slotCount;
				}
				saveSlot(j, e);
			}
		}
		bufferManager.freePages(old.range());
	}

	/**
	 * Walks the slots in order; the entries of one slot are read when the walk reaches it.
	 */
	@Override
	public Iterator<TableEntry<byte[], byte[]>> iterator() {
		return new Iterator<TableEntry<byte[], byte[]>>() {
			private int slot = 0;
			private final ArrayDeque<TableEntry<byte[], byte[]>> pending = new ArrayDeque<TableEntry<byte[], byte[]>>();

			@Override
			public boolean hasNext() {
				while (pending.isEmpty() && slot < slotCount) {
					RecordEntry e = loadSlot(slots, slot++);
					if (e.keyPrefixLength > 0) {
						pending.add(new Entry(e.keyPrefix, value(e)));
					} else if (e.keyPrefixLength < 0) {
						for (Address a = e; a.pageIndex != 0;) {
							Pointer p = pointer(a);
							LinkedRecordHeader h = header(p);
							pending.add(new Entry(h.key, p.getLinkedRecordValue(h.key)));
							a = h;
						}
					}
				}
				return !pending.isEmpty();
			}

			@Override
			public TableEntry<byte[], byte[]> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return pending.poll();
			}
		};
	}

	private static boolean fail(boolean bVerbose, String msg) {
		if (bVerbose) {
			System.out.println("DBError: " + msg);
		}
		return false;
	}

	/**
	 * Marks the pages of addr as used by the table; false when a page is outside the file or was
	 * marked already.
	 */
	private boolean use(BitSet used, Address addr, int pageCount) {
		Range r = pages(addr);
		if (r.from < BufferManager.TABLE_META_PAGEINDEX + 1 || r.to > pageCount || used.get(r.from, r.to).cardinality() > 0) {
			return false;
		}
		used.set(r.from, r.to);
		return true;
	}

	/**
	 * Checks the page manager, then that every key is reachable from its home slot, that every long
	 * key matches its slot's prefix, that no two records share a page, that the entry count holds,
	 * and that the file's pages are all accounted for: meta, table meta, bitmap, free, or the
	 * table's. With bVerbose the fault found is printed.
	 */
	public boolean testConsistency(boolean bVerbose) {
		if (!bufferManager.testConsistency()) {
			return fail(bVerbose, "page manager inconsistent");
		}
		Meta meta = bufferManager.getMeta();
		BitSet used = new BitSet(meta.pageCount);
		used.set(slots.range().from, slots.range().to);
		int entries = 0;
		for (int i = 0; i < slotCount; ++i) {
			RecordEntry e = loadSlot(slots, i);
			if (e.keyPrefixLength == 0) {
				continue;
			}
			for (int j = home(e.keyPrefix); j != i; j = (j + 1) % slotCount) {
				if (loadSlot(slots, j).keyPrefixLength == 0) {
					return fail(bVerbose, "slot " + i + " unreachable");
				}
			}
			if (e.keyPrefixLength > 0) {
				++entries;
				if (e.dataLength > 0 && !use(used, e, meta.pageCount)) {
					return fail(bVerbose, "slot " + i + " value pages in conflict");
				}
				continue;
			}
			for (Address a = e; a.pageIndex != 0;) {
				if (!use(used, a, meta.pageCount)) {
					return fail(bVerbose, "slot " + i + " record pages in conflict");
				}
				LinkedRecordHeader h = header(pointer(a));
				if (!e.match(h.key)) {
					return fail(bVerbose, "slot " + i + " holds a record of another prefix");
				}
				++entries;
				a = h;
			}
		}
		if (entries != entryCount) {
			return fail(bVerbose, "entry count " + entryCount + " != " + entries);
		}
		if (2 + meta.freePageBitmapPageCount + meta.getFreePageCount() + used.cardinality() != meta.pageCount) {
			return fail(bVerbose, "pages unaccounted for");
		}
		return true;
	}

	/**
	 * Level 0 prints a summary; higher levels also print every entry's key and value length.
	 */
	public void dump(String name, int level) {
		Meta meta = bufferManager.getMeta();
		System.out.println("table " + name + ": entries " + entryCount + ", pages " + meta.pageCount + ", free pages "
			+ meta.getFreePageCount() + ", slots " + slotCount);
		if (level > 0) {
			for (TableEntry<byte[], byte[]> e : this) {
				System.out.println("  key " + HexFormat.of().formatHex(e.getKey()) + " value length " + e.getValue().length);
			}
		}
	}
}

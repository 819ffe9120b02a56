/*
 * Caches pages of one database file in page buffers held in a range tree, and tracks free space
 * two ways: a bitmap where a set bit marks a free page, and per-level doubly linked lists of free
 * blocks of 2^level pages, each block's first page storing its level and neighbours. load must run
 * before any other call; it either reads page 0 (meta), page 1 (table meta) and the bitmap, or
 * sets up a fresh layout with the bitmap at page 2. allocPages and freePages keep bitmap, lists
 * and meta counters in step. The gather methods turn dirty buffers into views that the save
 * methods write and sync, optionally dropping least recently used clean buffers.
 */
package ket.kdb;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.log4j.Logger;

class BufferManager {
	public static final int META_PAGEINDEX = 0;
	public static final int TABLE_META_PAGEINDEX = 1;
	private static final int FREEPAGE_BITMAP_INIT_PAGEINDEX = 2;

	/**
	 * Level meaning "in no free list"; updateFreePage skips its removal or insertion step when
	 * given this value.
	 */
	private static final int INVALID_FREEPAGE_SIZE_LEVEL = -1;
	/**
	 * Page 0 is the meta page and freePages refuses it, so 0 serves as the null link in free lists
	 * and as "nothing found" in allocPages.
	 */
	private static final int INVALID_FREEPAGE_PAGEINDEX = 0;

	/**
	 * When true, close flushes and gatherDirtyPagesWithReader never evicts buffers.
	 */
	private final boolean bStandAlone;
	private DBFile dbFile;
	/**
	 * Kept outside pageBuffers; meta is serialized into it on every gather, so it is written on
	 * every save.
	 */
	private PageBufferManaged metaPage;
	private Meta meta;

	private RangeTree<PageBufferManaged> pageBuffers;
	/**
	 * Pages in this range are never evicted and count toward the minimum cache size; null means
	 * nothing is pinned.
	 */
	private Range pinRange;

	/**
	 * Each bitmap page covers 32768 pages, so the bit for page i lives in bitmap page range.from +
	 * i / 32768.
	 */
	private final class FreePageBitmap extends PageBufferManaged {
		public FreePageBitmap(Range range) {
			super(range);
		}

		public void setFree(Range range) {
			setBits(range);

			// Only bitmap pages holding changed bits become dirty. Example: bits [40000, 40010)
			// both fall in bitmap page 1, giving dirty range [from + 1, from + 2).
			setDirty(new Range(this.range.from + (range.from / 32768),
				this.range.from + 1 + ((range.to - 1) / 32768)));
		}

		public void setUsed(Range range) {
			clearBits(range);

			setDirty(new Range(this.range.from + (range.from / 32768),
				this.range.from + 1 + ((range.to - 1) / 32768)));
		}

		/**
		 * An empty range counts as free.
		 */
		public boolean isFree(Range range) {
			for (int i : range) {
				if (!isBitSet(i)) {
					return false;
				}
			}
			return true;
		}

		public int getFreePageCount() {
			int sum = 0;
			for (int i = 0; i < meta.pageCount; ++i) {
				if (isFree(new Range(i, i + 1))) {
					sum += 1;
				}
			}
			return sum;
		}

		/**
		 * Grows range outward while neighbouring bits are not clear, bounded by 0 and
		 * meta.pageCount, so once range itself is marked free this yields the whole free run
		 * containing it.
		 */
		public Range findMaxFreeRange(Range range) {
			int from = range.from;
			int to = range.to;
			while (from > 0 && !isBitClear(from - 1)) {
				from -= 1;
			}
			while (to < meta.pageCount && !isBitClear(to)) {
				to += 1;
			}
			return new Range(from, to);
		}

		/**
		 * Counts consecutive free pages from pageIndexFrom; allocPages uses it to check that a
		 * large block and the free blocks after it can hold a request.
		 */
		public int findMaxFreePageCount(int pageIndexFrom) {
			int sum = 0;
			int pageIndex = pageIndexFrom;
			while ((pageIndex < meta.pageCount) && isBitSet(pageIndex)) {
				sum += 1;
				pageIndex += 1;
			}
			return sum;
		}
	}
	private FreePageBitmap freePageBitmap;

	/**
	 * Header in the first page of a free block: level, previous and next block start, as ints at
	 * offsets 0, 4 and 8.
	 */
	private static class FreePageHeadWrapper {
		private static final int LEVEL_OFFSET = 0;
		private static final int PREV_PAGEINDEX_OFFSET = LEVEL_OFFSET + 4;
		private static final int NEXT_PAGEINDEX_OFFSET = PREV_PAGEINDEX_OFFSET + 4;

		private final PageView pv;

		public FreePageHeadWrapper(PageView pv) {
			this.pv = pv;
		}

		public int getLevel() {
			return pv.getInt(LEVEL_OFFSET);
		}

		public void setLevel(int level) {
			pv.setInt(LEVEL_OFFSET, level);
		}

		public int getPrev() {
			return pv.getInt(PREV_PAGEINDEX_OFFSET);
		}

		public void setPrev(int index) {
			pv.setInt(PREV_PAGEINDEX_OFFSET, index);
		}

		public int getNext() {
			return pv.getInt(NEXT_PAGEINDEX_OFFSET);
		}

		public void setNext(int index) {
			pv.setInt(NEXT_PAGEINDEX_OFFSET, index);
		}
	}

	public BufferManager(String name, String fileName, boolean bStandAlone) {
		this.bStandAlone = bStandAlone;
		dbFile = DBFile.newInstance(new File(fileName));
	}

	/**
	 * Discards every cached buffer, so any unsaved dirty page is lost.
	 */
	public void load() {
		pageBuffers = new RangeTree<PageBufferManaged>();
		pinRange = null;

		metaPage = new PageBufferManaged(new Range(META_PAGEINDEX, META_PAGEINDEX + 1));
		meta = new Meta();
		if (metaPage.tryLoad(dbFile)) {
			meta.load(metaPage.clear());

			// load the table meta page
			loadPageBuffer(new PageBufferManaged(new Range(TABLE_META_PAGEINDEX, TABLE_META_PAGEINDEX + 1)));

			freePageBitmap = new FreePageBitmap(new Range(meta.freePageBitmapPageIndex, meta.freePageBitmapPageIndex + meta.freePageBitmapPageCount));
			loadPageBuffer(freePageBitmap);
		} else {
			// Fresh layout: meta, table meta and one bitmap page, with empty free lists; the
			// bitmap and table meta buffers are marked dirty so the first flush writes them.
			meta.pageCount = FREEPAGE_BITMAP_INIT_PAGEINDEX + 1;
			meta.freePageBitmapPageIndex = FREEPAGE_BITMAP_INIT_PAGEINDEX; // must be 2
			meta.freePageBitmapPageCount = 1;
			Arrays.fill(meta.freePagesListHeadPageIndex, INVALID_FREEPAGE_PAGEINDEX);
			Arrays.fill(meta.freePagesCount, 0);

			freePageBitmap = new FreePageBitmap(new Range(meta.freePageBitmapPageIndex, meta.freePageBitmapPageIndex + meta.freePageBitmapPageCount));
			pageBuffers.add(freePageBitmap);
			freePageBitmap.setAllDirty();

			PageBufferManaged pbTableMeta = new PageBufferManaged(new Range(TABLE_META_PAGEINDEX, TABLE_META_PAGEINDEX + 1));
			pageBuffers.add(pbTableMeta);
			pbTableMeta.setAllDirty();
		}
	}

	public void clear() {
		dbFile.clear();
		load();
	}

	private void loadPageBuffer(PageBufferManaged pbm) {
		pbm.load(dbFile);
		pageBuffers.add(pbm);
	}

	/**
	 * Merges consecutive dirty pages of each buffer into one section. Example: buffer [5, 9) with
	 * pages 5, 6 and 8 dirty yields sections [5, 7) and [8, 9). Dirty flags are cleared here,
	 * before saveDirtyPages writes.
	 */
	public List<PageView> gatherDirtyPages() {
		List<PageView> pvsDirty = new ArrayList<PageView>();

		meta.save(metaPage.clear());
		pvsDirty.add(metaPage);

		for (PageBufferManaged pbm : pageBuffers) {
			Range range = null;
			for (int i : pbm.range) {
				if (pbm.isDirty(i)) {
					if (range == null) {
						range = new Range(i, i + 1);
					} else if (i == range.to) {
						range = new Range(range.from, range.to + 1);
					} else {
						pvsDirty.add(new PageViewSection(range, pbm));
						range = new Range(i, i + 1);
					}
				}
			}
			if (range != null) {
				pvsDirty.add(new PageViewSection(range, pbm));
			}

			pbm.clearAllDirty();
		}

		return pvsDirty;
	}

	/**
	 * Like gatherDirtyPages but returns readers over each buffer's CloneOnWrite; when cacheLow
	 * (megabytes) is positive and the manager is not stand-alone, it also drops buffers made of
	 * the least recently accessed clean pages.
	 */
	public List<PageViewWithReader> gatherDirtyPagesWithReader(final int cacheLow, Logger logger) {
		List<PageViewWithReader> pvsDirty = new ArrayList<PageViewWithReader>();

		meta.save(metaPage.clear());
		CloneOnWrite cowmeta = metaPage.getCOW();
		cowmeta.reset(metaPage, 1);
		pvsDirty.add(new PageViewWithReader(cowmeta));

		class PageInBuffer {
			public final int pageIndex;
			public final PageBufferManaged pbm;
			public PageInBuffer(int pageIndex, PageBufferManaged pbm) {
				this.pageIndex = pageIndex;
				this.pbm = pbm;
			}
		}
		PriorityQueue<PageInBuffer> pqueue = null;
		int pageCountReleaseMax = 0;
		if (cacheLow > 0 && !bStandAlone) {
			// The target never falls below the pinned pages: meta, table meta, bitmap and pin
			// range. The +1 counts the meta page, which pageBuffers does not hold. Example: 301
			// pages now against a target of 256 allows up to 45 releases.
			int cachePageCount = Page.getCount(cacheLow * 1024 * 1024);
			int pinPageCount = 2 + freePageBitmap.range.size() + (pinRange == null ? 0 : pinRange.size());
			if (cachePageCount < pinPageCount) {
				cachePageCount = pinPageCount;
			}
			int pageCountNow = pageBuffers.getPageCount() + 1;
			pageCountReleaseMax = pageCountNow - cachePageCount;

			if (pageCountReleaseMax > 0) {
				// Oldest access first; the long difference is mapped to -1, 0 or 1 because casting
				// it to int could overflow.
				pqueue = new PriorityQueue<PageInBuffer>(pageCountNow - 1, new Comparator<PageInBuffer>() {
					@Override
					public int compare(PageInBuffer p1, PageInBuffer p2) {
						long ld = p1.pbm.getAccessTime(p1.pageIndex) - p2.pbm.getAccessTime(p2.pageIndex);
						if (ld == 0) {
							return 0;
						} else {
							return (ld < 0 ? -1 : 1);
						}
					}
				});
			}
		}

		for (PageBufferManaged pbm : pageBuffers) {
			CloneOnWrite cow = pbm.getCOW();
			cow.reset(pbm, 1);

			int rcount = 0;
			Range range = null;
			for (int i : pbm.range) {
				if (pbm.isDirty(i)) {
					if (range == null) {
						range = new Range(i, i + 1);
					} else if (i == range.to) {
						range = new Range(range.from, range.to + 1);
					} else {
						rcount += 1;
						pvsDirty.add(new PageViewWithReader(cow));
						range = new Range(i, i + 1);
					}
				} else if (pqueue != null) {
					pqueue.offer(new PageInBuffer(i, pbm));
				}
			}
			if (range != null) {
				rcount += 1;
				pvsDirty.add(new PageViewWithReader(cow));
			}
			
			// Each dirty run added one entry sharing this clone, so the count passed here equals
			// the number of entries; saveDirtyPagesWithReader releases each after saving.
			cow.reset(pbm, rcount);

			pbm.clearAllDirty();
		}

		if (pqueue != null && !pqueue.isEmpty()) {
			List<PageInBuffer> releaseLst = new ArrayList<PageInBuffer>(
				Math.max(pageCountReleaseMax, pqueue.size()));
			// Pinned pages are skipped and --i keeps them from using up the quota; the loop stops
			// early once the queue is empty.
			for (int i = 0; i < pageCountReleaseMax; ++i) {
				PageInBuffer p = pqueue.poll();
				if (p == null) break;
				if (p.pageIndex != TABLE_META_PAGEINDEX &&
					!freePageBitmap.range.contains(p.pageIndex) &&
					(pinRange == null || !pinRange.contains(p.pageIndex))) {
					releaseLst.add(p);
				} else {
					--i;
				}
			}

			// Sorting by page index puts pages of one buffer next to each other, as no page sits
			// in two buffers, so grouping only compares with the last buffer seen.
			Collections.sort(releaseLst, new Comparator<PageInBuffer>() {
				@Override
				public int compare(PageInBuffer p1, PageInBuffer p2) {
					return p1.pageIndex - p2.pageIndex;
				}
			});

			class ReleasePageBuffer {
				PageBuffer pageBuffer;
				List<Integer> pages = new ArrayList<Integer>();
			}
			List<ReleasePageBuffer> releasePageBuffers = new ArrayList<ReleasePageBuffer>();
			ReleasePageBuffer lastReleasePageBuffer = new ReleasePageBuffer();
			for (PageInBuffer p : releaseLst) {
				PageBuffer pageBuffer = p.pbm;
				if (pageBuffer == lastReleasePageBuffer.pageBuffer) {
					lastReleasePageBuffer.pages.add(p.pageIndex);
				} else {
					if (lastReleasePageBuffer.pageBuffer != null) {
						releasePageBuffers.add(lastReleasePageBuffer);
						lastReleasePageBuffer = new ReleasePageBuffer();
					}
					lastReleasePageBuffer.pageBuffer = pageBuffer;
					lastReleasePageBuffer.pages.add(p.pageIndex);
				}
			}
			if (lastReleasePageBuffer.pageBuffer != null) {
				releasePageBuffers.add(lastReleasePageBuffer);
			}

			if (!releasePageBuffers.isEmpty()) {
				for (ReleasePageBuffer rpb : releasePageBuffers) {
					// only page buffers whose pages are all released are dropped
					if (rpb.pages.size() == rpb.pageBuffer.range.size()) {
						pageBuffers.remove(rpb.pageBuffer);
					}
				}
			}
		}

		return pvsDirty;
	}

	/**
	 * Each entry is released right after its own save; sync runs once at the end.
	 */
	public void saveDirtyPagesWithReader(List<PageViewWithReader> pvsDirty) {
		for (PageViewWithReader pv : pvsDirty) {
			pv.save(dbFile);
			pv.release();
		}

		dbFile.sync();
	}

	public void saveDirtyPages(List<PageView> pvsDirty) {
		for (PageView pv : pvsDirty) {
			pv.save(dbFile);
		}

		dbFile.sync();
	}

	/**
	 * Moves the bitmap to new pages at the end of the file once pageCount outgrows it, then frees
	 * the old bitmap pages.
	 */
	private void updateFreePageBitmap(int pageCountIncrement) {
		if (pageCountIncrement <= 0) return;

		// Bitmap pages needed: pageCount / 32768 rounded up.
		int freePageBitMapPageCount = (meta.pageCount - 1) / 32768 + 1;

		if (freePageBitMapPageCount <= meta.freePageBitmapPageCount) return;

		// grow until the bitmap also covers its own new pages
		for (; freePageBitMapPageCount < ((meta.pageCount +
			freePageBitMapPageCount - 1) /
			32768 + 1); ++freePageBitMapPageCount);

		// Example: pageCount 32769 needs 2 pages; counting those 2 gives 32771 pages, still 2
		// bitmap pages, so the new bitmap takes [32769, 32771) and pageCount becomes 32771.
		FreePageBitmap oldFreePageBitmap = freePageBitmap;

		meta.freePageBitmapPageIndex = meta.pageCount;
		meta.pageCount += freePageBitMapPageCount;
		meta.freePageBitmapPageCount = freePageBitMapPageCount;

		// The field must point at the new bitmap before freePages runs, since freePages sets bits
		// in freePageBitmap.
		freePageBitmap = new FreePageBitmap(new Range(meta.freePageBitmapPageIndex, meta.freePageBitmapPageIndex + meta.freePageBitmapPageCount));
		freePageBitmap.copyRangeOf(0, oldFreePageBitmap, 0, oldFreePageBitmap.getDataSize());

		pageBuffers.add(freePageBitmap);

		freePageBitmap.setAllDirty();

		freePages(oldFreePageBitmap.range);
	}

	/**
	 * Moves the block starting at index from list oldLevel to the head of list newLevel; either
	 * level may be INVALID_FREEPAGE_SIZE_LEVEL to only insert or only remove. A stored level other
	 * than oldLevel throws Error.
	 */
	private void updateFreePage(int index, int oldLevel, int newLevel) {
		PageView pageView = findPage(index);

		FreePageHeadWrapper freePageHeadWrapper = new FreePageHeadWrapper(pageView);

		if (oldLevel != INVALID_FREEPAGE_SIZE_LEVEL) {
			if (freePageHeadWrapper.getLevel() != oldLevel) {
				throw new Error("DBError: incorrect free page level " +
					freePageHeadWrapper.getLevel() + " != " + oldLevel);
			}

			int prevIndex = freePageHeadWrapper.getPrev();
			int nextIndex = freePageHeadWrapper.getNext();

			// A block without predecessor is the head, so meta's head pointer moves to its
			// successor.
			if (prevIndex == INVALID_FREEPAGE_PAGEINDEX) {
				meta.freePagesListHeadPageIndex[oldLevel] = nextIndex;

			} else {
				PageView pvPrev = findPage(prevIndex);
				FreePageHeadWrapper prevFreePageHeadWrapper = new FreePageHeadWrapper(pvPrev);

				pvPrev.setDirty(prevIndex);
				prevFreePageHeadWrapper.setNext(nextIndex);
			}

			if (nextIndex != INVALID_FREEPAGE_PAGEINDEX) {
				PageView pvNext = findPage(nextIndex);
				FreePageHeadWrapper nextFreePageHeadWrapper = new FreePageHeadWrapper(pvNext);

				pvNext.setDirty(nextIndex);
				nextFreePageHeadWrapper.setPrev(prevIndex);
			}

			meta.freePagesCount[oldLevel] -= 1;
		}

		if (newLevel != INVALID_FREEPAGE_SIZE_LEVEL) {
			freePageHeadWrapper.setLevel(newLevel);

			int firstIndex = meta.freePagesListHeadPageIndex[newLevel];

			if (firstIndex == INVALID_FREEPAGE_PAGEINDEX) {
				freePageHeadWrapper.setNext(INVALID_FREEPAGE_PAGEINDEX);
				// DO NOT NEED TO SET NEXT NODE SINCE IT'S EMPTY LIST NOW, POSITION CHANGED TOO
			} else {
				PageView pvFirst = findPage(firstIndex);
				FreePageHeadWrapper firstFreePageHeadWrapper = new FreePageHeadWrapper(pvFirst);

				pvFirst.setDirty(firstIndex);
				firstFreePageHeadWrapper.setPrev(index);
				freePageHeadWrapper.setNext(firstIndex);
			}
			freePageHeadWrapper.setPrev(INVALID_FREEPAGE_PAGEINDEX);

			meta.freePagesListHeadPageIndex[newLevel] = index;
			meta.freePagesCount[newLevel] += 1;

			pageView.setDirty(index);
		}
	}

	/**
	 * Splits count pages greedily into blocks of 2^level pages, largest first and at most 128,
	 * writing each level at the block's start slot; other slots keep their value. Example: count
	 * 11 at offset 0 writes 3 at 0, 1 at 8 and 0 at 10.
	 */
	private void partitionRange(int[] result, int offset, int count) {
		while (count > 0) {
			for (int level = 7; level >= 0; --level) {
				int i = 1 << level;
				if (count >= i) {
					result[offset] = level;
					offset += i;
					count -= i;
					break;
				}
			}
		}
	}

	public void setPinRange(Range pinRange) {
		this.pinRange = new Range(pinRange.from, pinRange.to);
	}

	/**
	 * Marks range free, merges it with adjacent free pages and re-partitions the whole run; only
	 * slots whose block level changed touch the free lists. Pages 0 and 1 are refused.
	 */
	public void freePages(Range range) {
		if (range.from <= TABLE_META_PAGEINDEX) {
			throw new Error("DBError: free meta page " + range);
		}
		freePageBitmap.setFree(range);

		Range maxRange = freePageBitmap.findMaxFreeRange(range);

		int[] newPartition = new int[maxRange.size()];
		Arrays.fill(newPartition, INVALID_FREEPAGE_SIZE_LEVEL);
		partitionRange(newPartition, 0, newPartition.length);

		// The old partition re-creates the split of each neighbouring free part from its own
		// start. Example: with [10, 14) already one level-2 block, freeing [14, 16) gives run [10,
		// 16): new levels 2 at 0 and 1 at 4, old level 2 at 0, so only page 14 enters the level-1
		// list.
		int[] oldPartition = new int[maxRange.size()];
		Arrays.fill(oldPartition, INVALID_FREEPAGE_SIZE_LEVEL);
		partitionRange(oldPartition, 0, range.from - maxRange.from);
		partitionRange(oldPartition, range.to - maxRange.from, maxRange.to - range.to);

		for (int i = 0; i < newPartition.length; ++i) {
			if (newPartition[i] != oldPartition[i]) {
				updateFreePage(maxRange.from + i, oldPartition[i], newPartition[i]);
			}
		}
	}

	/**
	 * A cached page gets its access time refreshed; an uncached one is loaded as a new one-page
	 * buffer.
	 */
	public synchronized PageView findPage(int index) {
		PageBufferManaged pbm;

		pbm = pageBuffers.get(index);
		if (pbm != null) {
			pbm.touch(index);
			return new PageViewSection(new Range(index, index + 1), pbm);
		}

		pbm = new PageBufferManaged(new Range(index, index + 1));
		loadPageBuffer(pbm);
		return new PageViewSection(new Range(index, index + 1), pbm);
	}

	/**
	 * Splits range into sections of existing buffers and runs of uncached pages, each run loaded
	 * as one new buffer. Example: [10, 20) with a buffer on [8, 12) gives section [10, 12) of that
	 * buffer and a new buffer [12, 20). One piece is returned directly, several as a
	 * PageViewGroup.
	 */
	public synchronized PageView findPages(Range range) {
		class RangeStatus {
			public Range range;
			public PageBuffer pageBuffer;
		}
		List<RangeStatus> rangeStatusList = new ArrayList<RangeStatus>();

		int index = range.from;
		RangeStatus rangeStatus = new RangeStatus();
		while (index < range.to) {
			PageBuffer pageBuffer = pageBuffers.get(index);

			if (pageBuffer == null) {
				if (rangeStatus.range == null) {
					rangeStatus.range = new Range(index, index + 1);
				} else {
					rangeStatus.range = new Range(rangeStatus.range.from, rangeStatus.range.to + 1);
				}
				++index;
				continue;
			}

			// The buffer may start before index, so the section starts at index and ends at
			// whichever of range.to and the buffer's end comes first.
			int count = Math.min(range.to, pageBuffer.range.to) - index;

			if (rangeStatus.range != null) {
				rangeStatusList.add(rangeStatus);
			}

			rangeStatus = new RangeStatus();
			rangeStatus.range = new Range(index, index + count);
			rangeStatus.pageBuffer = pageBuffer;
			rangeStatusList.add(rangeStatus);

			rangeStatus = new RangeStatus();

			index += count;
		}
		if (rangeStatus.range != null) {
			rangeStatusList.add(rangeStatus);
		}

		List<PageView> pvLst = new ArrayList<PageView>();

		for (RangeStatus rs : rangeStatusList) {
			if (rs.pageBuffer == null) {
				PageBufferManaged pbm = new PageBufferManaged(rs.range);
				loadPageBuffer(pbm);
				pvLst.add(pbm);
			} else {
				pvLst.add(new PageViewSection(rs.range, rs.pageBuffer));
			}
		}

		if (pvLst.size() == 1) {
			return pvLst.get(0);
		} else {
			return new PageViewGroup(range, pvLst);
		}
	}

	/**
	 * Above 128 pages, consecutive free blocks are chained starting at a level-7 block; smaller
	 * requests take one block from the smallest non-empty level big enough. If bExclusive is set
	 * or nothing fits, pages are appended at the file end in a new dirty buffer and the bitmap is
	 * grown.
	 */
	public PageView allocPages(int count, boolean bExclusive) {
		boolean bBigData = false;
		if (count > (1 << 7)) {
			bBigData = true;
		}

		if (bBigData) {
			class LevelAndIndex {
				public int level;
				public int index;
				public LevelAndIndex(int level, int index) {
					this.level = level;
					this.index = index;
				}
			}
			List<LevelAndIndex> freeList = null;

			int index = 0;

			if (!bExclusive) {
				int headPageIndex = meta.freePagesListHeadPageIndex[7];

				while (headPageIndex != INVALID_FREEPAGE_PAGEINDEX) {
					int nextHeadPageIndex =
						new FreePageHeadWrapper(findPage(headPageIndex)).getNext();

					// Free runs are split into back-to-back blocks, so each next block's level is
					// read from the header right after the previous block. Example: count 200 at
					// level-7 head 1000 followed by another level-7 block takes both, 256 pages.
					int maxFreeCount = freePageBitmap.findMaxFreePageCount(headPageIndex);
					if (maxFreeCount >= count) {
						freeList = new ArrayList<LevelAndIndex>();
						int startPageIndex = headPageIndex;
						int startFreeLevel = 7;
						int freeCountTotal = 0;
						while (true) {
							freeList.add(new LevelAndIndex(startFreeLevel, startPageIndex));
							int freeCount = 1 << startFreeLevel;
							freeCountTotal += freeCount;
							if (freeCountTotal >= count) {
								index = headPageIndex;
								break;
							}
							startPageIndex += freeCount;
							startFreeLevel =
								new FreePageHeadWrapper(findPage(startPageIndex)).getLevel();
						}
						break;
					}
					headPageIndex = nextHeadPageIndex;
				}
			}

			if (index == INVALID_FREEPAGE_PAGEINDEX) {
				index = meta.pageCount;

				meta.pageCount += count;

				PageBufferManaged pageBuffer = new PageBufferManaged(new Range(index, index + count));
				pageBuffers.add(pageBuffer);

				pageBuffer.setAllDirty();

				updateFreePageBitmap(count);

				return pageBuffer;
			}

			{
				int freeCount = 0;

				// Bits are cleared before the surplus is freed, so freePages cannot merge the
				// allocated pages back into a free run; the example above frees [1200, 1256).
				freePageBitmap.setUsed(new Range(index, index + count));

				PageView pageView = findPages(new Range(index, index + count));

				for (LevelAndIndex lai : freeList) {
					freeCount += (1 << lai.level);
					updateFreePage(lai.index, lai.level, INVALID_FREEPAGE_SIZE_LEVEL);
				}
				if (freeCount > count) {
					freePages(new Range(index + count, index + freeCount));
				}

				return pageView;
			}
		} else {
			/** Get Free Page with Exactly Just Enough Size */

			int level = INVALID_FREEPAGE_SIZE_LEVEL;
			// Example: count 3 with the level-1 list empty and level-2 head at 40 allocates [40,
			// 43) and frees page 43 again.
			int index = INVALID_FREEPAGE_PAGEINDEX;
			if (!bExclusive) {
				for (int lvlFreePageSize = 0;
					lvlFreePageSize < Meta.LEVEL_COUNT;
					++lvlFreePageSize) {
					if (((1 << lvlFreePageSize) >= count) &&
						(meta.freePagesListHeadPageIndex[lvlFreePageSize] !=
						INVALID_FREEPAGE_PAGEINDEX)) {

						index = meta.freePagesListHeadPageIndex[lvlFreePageSize];
						level = lvlFreePageSize;
						break;
					}
				}
			}

			if (index == INVALID_FREEPAGE_PAGEINDEX) {
				index = meta.pageCount;

				meta.pageCount += count;

				PageBufferManaged pageBuffer = new PageBufferManaged(new Range(index, index + count));
				pageBuffers.add(pageBuffer);

				pageBuffer.setAllDirty();

				updateFreePageBitmap(count);

				return pageBuffer;
			}

			int freeCount = (1 << level);

			freePageBitmap.setUsed(new Range(index, index + count));

			PageView pageView = findPages(new Range(index, index + count));

			updateFreePage(index, level, INVALID_FREEPAGE_SIZE_LEVEL);
			if (freeCount > count) {
				freePages(new Range(index + count, index + freeCount));
			}

			return pageView;
		}
	}

	public Meta getMeta() {
		return meta;
	}

	/**
	 * Byte estimate from a fixed cost per buffered page, plus one for the meta page, and a fixed
	 * cost per buffer.
	 */
	public int getCacheSize() {
		return (pageBuffers.getPageCount() + 1) * 4105 +
			pageBuffers.size() * 52;
	}

	/**
	 * Returns false at the first mismatch between buffers, bitmap, meta counters and free lists.
	 * Walking lists goes through findPage, so this can load block head pages and refresh access
	 * times.
	 */
	public boolean testConsistency() {
		if (!pageBuffers.testConsistency()) {
			return false;
		}

		// A set so each buffer is checked once when looking for pages buffered twice.
		Set<PageBufferManaged> pbSet = new HashSet<PageBufferManaged>();

		for (PageBufferManaged pb : pageBuffers) {
			if (pb.range.size() <= 0) {
				return false;
			} else if (pb.range.to > meta.pageCount) {
				return false;
			}

			pbSet.add(pb);
		}

		Set<Integer> bufferedPageSet = new HashSet<Integer>();

		for (PageBufferManaged pb : pbSet) {
			for (int i : pb.range) {
				if (pb.getAccessTime(i) == 0) {
					return false;
				} else if (bufferedPageSet.contains(i)) {
					return false;
				} else {
					bufferedPageSet.add(i);
				}
			}
		}

		// Free pages plus meta, table meta and bitmap pages cannot exceed the file size.
		if (meta.getFreePageCount() + 2 + meta.freePageBitmapPageCount > meta.pageCount) {
			return false;
		}

		if (freePageBitmap.isFree(new Range(META_PAGEINDEX, META_PAGEINDEX + 1))) {
			return false;
		}
		if (freePageBitmap.isFree(new Range(TABLE_META_PAGEINDEX, TABLE_META_PAGEINDEX + 1))) {
			return false;
		}
		// isFree over the bitmap range is false when any bitmap page is in use, so this fails only
		// if all are marked free.
		if (freePageBitmap.isFree(new Range(meta.freePageBitmapPageIndex,
			meta.freePageBitmapPageIndex + meta.freePageBitmapPageCount))) {
			return false;
		}

		if (!pageBuffers.contains(TABLE_META_PAGEINDEX)) {
			return false;
		}
		if (!pageBuffers.contains(meta.freePageBitmapPageIndex)) {
			return false;
		}

		if (freePageBitmap.getFreePageCount() != meta.getFreePageCount()) {
			return false;
		}
		// Each list must be a correctly back-linked chain of fully free blocks of its level, its
		// length matching meta's counter.
		for (int i = 0; i < Meta.LEVEL_COUNT; ++i) {
			int nFreeCount = 0;
			int next = meta.freePagesListHeadPageIndex[i];
			int prev = INVALID_FREEPAGE_PAGEINDEX;
			while (next != INVALID_FREEPAGE_PAGEINDEX) {
				nFreeCount += 1;

				if (!freePageBitmap.isFree(new Range(next, next + (1 << i)))) {
					return false;
				}

				PageView pv = findPage(next);
				FreePageHeadWrapper fpHeadWrapper = new FreePageHeadWrapper(pv);

				if (fpHeadWrapper.getPrev() != prev) {
					return false;
				}
				if (fpHeadWrapper.getLevel() != i) {
					return false;
				}

				prev = next;
				next = fpHeadWrapper.getNext();
			}
			if (nFreeCount != meta.freePagesCount[i]) {
				return false;
			}
		}

		return true;
	}

	public void flush() {
		saveDirtyPages(gatherDirtyPages());
	}

	/**
	 * Only a stand-alone manager flushes here; otherwise dirty buffers are not written before the
	 * file closes.
	 */
	public void close() {
		if (this.bStandAlone) {
			flush();
		}
		dbFile.close();
	}
}

package ket.kdb;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The page layer rules that checkpoints and large records rest on.
 */
public class PageLayerTest {

	/**
	 * A page written after a checkpoint gathered it is saved as it was gathered.
	 */
	@Test
	public void testCheckpointReaderKeepsGatheredContent() {
		final String name = getClass().getSimpleName();
		BufferManager bm = new BufferManager(name, name, false);
		bm.clear();
		final PageView pv = bm.allocPages(1, false);
		pv.setInt(0, 1);
		final List<PageViewWithReader> readers = bm.gatherDirtyPagesWithReader(0, null);
		pv.setInt(0, 2);
		bm.saveDirtyPagesWithReader(readers);
		bm.close();
		bm = new BufferManager(name, name, false);
		bm.load();
		Assert.assertEquals(1, bm.findPage(pv.range().from).getInt(0));
		bm.close();
	}

	/**
	 * Values crossing the edge between two views land in both, and each page is saved and loaded
	 * at its own place.
	 */
	@Test
	public void testGroupAcrossViews() {
		final PageBuffer first = new PageBuffer(new Range(4, 5));
		final PageBuffer second = new PageBuffer(new Range(5, 7));
		final PageViewGroup group = new PageViewGroup(new Range(4, 7), Arrays.<PageView>asList(first, new PageViewSection(new Range(5, 7), second)));
		group.setInt(Page.SIZE - 2, 0x01020304);
		group.setBytes(2 * Page.SIZE - 1, new byte[] { 5, 6 });
		Assert.assertEquals(0x01020304, group.getInt(Page.SIZE - 2));
		Assert.assertArrayEquals(new byte[] { 3, 4, 0, 0 }, second.getBytes(0, 4));
		Assert.assertEquals(6, second.getByte(Page.SIZE));
		final DBFile file = DBFile.newInstance(new File(getClass().getSimpleName() + "Group"));
		file.clear();
		group.save(file);
		final PageBuffer loaded = new PageBuffer(new Range(4, 7));
		Assert.assertTrue(loaded.tryLoad(file));
		Assert.assertArrayEquals(group.getBytes(0, group.getDataSize()), loaded.getBytes(0, loaded.getDataSize()));
		Assert.assertFalse(new PageBuffer(new Range(4, 8)).tryLoad(file));
		file.close();
	}
}

package ket.kdb;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * A file read and written at absolute positions. I/O failures become Errors, as the callers cannot
 * go on without their pages.
 */
class DBFile {
	private final File file;
	private final FileChannel channel;

	private DBFile(File file, FileChannel channel) {
		this.file = file;
		this.channel = channel;
	}

	/**
	 * Opens the file for reading and writing, creating it and its folders when missing.
	 */
	public static DBFile newInstance(File file) {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try {
			return new DBFile(file, FileChannel.open(file.toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.READ, StandardOpenOption.WRITE));
		} catch (IOException e) {
			throw new Error("DBError: open " + file + " failed", e);
		}
	}

	/**
	 * Fills the buffer's remaining bytes from pos, leaving its position as it was. False when the
	 * file ends first.
	 */
	public boolean read(long pos, ByteBuffer bb) {
		ByteBuffer dst = bb.duplicate();
		try {
			while (dst.hasRemaining()) {
				if (channel.read(dst, pos + dst.position() - bb.position()) < 0) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			throw new Error("DBError: read " + file + " failed", e);
		}
	}

	public boolean read(long pos, byte[] bs, int off, int len) {
		return read(pos, ByteBuffer.wrap(bs, off, len));
	}

	public void write(long pos, ByteBuffer bb) {
		ByteBuffer src = bb.duplicate();
		try {
			while (src.hasRemaining()) {
				channel.write(src, pos + src.position() - bb.position());
			}
		} catch (IOException e) {
			throw new Error("DBError: write " + file + " failed", e);
		}
	}

	public void write(long pos, byte[] bs, int off, int len) {
		write(pos, ByteBuffer.wrap(bs, off, len));
	}

	public void sync() {
		try {
			channel.force(true);
		} catch (IOException e) {
			throw new Error("DBError: sync " + file + " failed", e);
		}
	}

	/**
	 * Truncates the file to empty.
	 */
	public void clear() {
		try {
			channel.truncate(0);
			channel.force(true);
		} catch (IOException e) {
			throw new Error("DBError: clear " + file + " failed", e);
		}
	}

	public void close() {
		try {
			channel.close();
		} catch (IOException e) {
			throw new Error("DBError: close " + file + " failed", e);
		}
	}
}

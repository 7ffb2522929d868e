package tool;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers least significant byte first (the snapshot agent's command
 * blocks).
 */
public class LittleEndianDataOutputStream extends FilterOutputStream {
	public LittleEndianDataOutputStream(OutputStream out) {
		super(out);
	}

	public void writeByte(int v) throws IOException {
		out.write(v);
	}

	public void writeShort(int v) throws IOException {
		writeLong(v, 2);
	}

	public void writeInt(int v) throws IOException {
		writeLong(v, 4);
	}

	public void writeLong(long v) throws IOException {
		writeLong(v, 8);
	}

	void writeLong(long v, int len) throws IOException {
		byte[] b = new byte[len];
		Tool.setValue(b, v, 0, len);
		out.write(b);
	}
}

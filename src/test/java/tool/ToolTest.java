package tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import org.junit.Test;

public class ToolTest
{
	@Test
	public void littleEndianRoundTripsAtOffsets()
	{
		byte[] b = new byte[16];
		Tool.setValue(b, 0x12345678, 1, 4);
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, Tool.getByte(b, 1, 4));
		assertEquals(0x12345678, Tool.getInt(b, 1, 4));

		Tool.setValue(b, 0xFEDCBA98, 5, 4);
		assertEquals(0xFEDCBA98, Tool.getInt(b, 5, 4));
		assertEquals(0xFEDCBA98L, Tool.getLong(b, 5, 4));

		Tool.setValue(b, 0x8123456789ABCDEFL, 8, 8);
		assertEquals(0x8123456789ABCDEFL, Tool.getLong(b, 8, 8));

		Tool.setValue(b, (short) 0x8001, 0, 2);
		assertEquals(0x8001, Tool.getShort(b, 0));
		assertEquals(0x01, b[0]);
	}

	@Test
	public void bigEndianRoundTrips()
	{
		byte[] b = new byte[12];
		Tool.setValueInBig(b, 0x89ABCDEF, 2, 4);
		assertArrayEquals(new byte[] { (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF }, Tool.getByte(b, 2, 4));
		assertEquals(0x89ABCDEF, Tool.getIntInBig(b, 2, 4));
		assertEquals(0xABCDEF, Tool.getIntInBig(b, 3, 3));
		assertEquals(0x89ABCDEF00000000L, Tool.getLongInBig(b, 2, 8));
	}

	@Test
	public void shiftByteDropsTheFirstBytes()
	{
		assertArrayEquals(new byte[] { 3, 4 }, Tool.shiftByte(new byte[] { 1, 2, 3, 4 }, 2));
	}

	@Test
	public void ipStringAndBytesInNetworkOrder()
	{
		byte[] ip = Tool.getIpByte("192.168.1.250");
		assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 1, (byte) 250 }, ip);
		byte[] b = new byte[6];
		Tool.setValue(b, ip, 2, 4);
		assertEquals("192.168.1.250", Tool.getIPString(b, 2));
	}

	@Test
	public void unicodePropertiesLoadNonAsciiThroughCharset() throws Exception
	{
		UnicodeProperties p = new UnicodeProperties();
		p.setProperty("name", "控制器 Ünit");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.store(new OutputStreamWriter(out, "UTF-16"), null);

		UnicodeProperties q = new UnicodeProperties();
		q.load(new ByteArrayInputStream(out.toByteArray()), "UTF-16");
		assertEquals("控制器 Ünit", q.getProperty("name"));
	}
}

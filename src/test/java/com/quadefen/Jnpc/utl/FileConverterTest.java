package com.quadefen.Jnpc.utl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileConverterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainDecodesHexFileToText() throws Exception
	{
		File src = tmp.newFile("config");
		File dest = new File(tmp.getRoot(), "config.ini");
		// "A=1\n" as upper- and lower-case hex digits
		Files.write(src.toPath(), "413D310a".getBytes());

		FileConverter.main(new String[] { src.getPath(), dest.getPath() });

		assertEquals("A=1\n", new String(Files.readAllBytes(dest.toPath())));
	}

	@Test
	public void mainKeepsBytesAbove127() throws Exception
	{
		File src = tmp.newFile("config");
		File dest = new File(tmp.getRoot(), "config.ini");
		Files.write(src.toPath(), "413DE90A".getBytes());

		FileConverter.main(new String[] { src.getPath(), dest.getPath() });

		assertArrayEquals(new byte[] { 0x41, 0x3D, (byte) 0xE9, 0x0A }, Files.readAllBytes(dest.toPath()));
	}
}

package com.quadefen.Jnpc.utl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Convert file either to/from binary, text format
 */
public class FileConverter
{
	static Logger log = Logger.getLogger("jnpc_log");

	byte[] m_textData = null;	// text data
	byte[] m_binData = null;	// binary data
	String m_strBin = "";		// binary string
	String m_strText = "";		// text string

	public boolean ReadTextFile(String filename)
	{
		FileInputStream in = null;
		try
		{
			// create file input stream
			in = new FileInputStream(filename);
			// available() is taken as the file size and a single read() fills the buffer. A short
			// read leaves trailing zero bytes.
			int length = in.available();
			m_textData = new byte[length];
			in.read(m_textData);
			m_strText = new String(m_textData);
			m_strBin = "";

			// Each byte becomes two lowercase hex digits, high nibble first; for example, 0x4A
			// gives "4a".
			for (int i=0; i<m_textData.length; i++)
			{
				m_strBin += Integer.toHexString((int)((m_textData[i] & 0xf0)>>4));
				m_strBin += Integer.toHexString((int)(m_textData[i] & 0xf));
			}

			in.close();
		} catch (FileNotFoundException e)
		{
			// file name is not found
			e.printStackTrace();
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		} finally
		{
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
		return true;
	}

	public boolean ReadInputStream(InputStream in)
	{
		try
		{
			int length = in.available();
			m_textData = new byte[length];

			// mark(length) followed by reset() rewinds the stream so the caller can read the same bytes
			// again; this needs a stream that supports mark.
			in.mark(length);
			in.read(m_textData);
			m_strText = new String(m_textData);
			m_strBin = "";

			for (int i=0; i<m_textData.length; i++)
			{
				m_strBin += Integer.toHexString((int)((m_textData[i] & 0xf0)>>4));
				m_strBin += Integer.toHexString((int)(m_textData[i] & 0xf));
			}

			in.reset();
		} catch (FileNotFoundException e)
		{
			// file name is not found
			log.debug("Cannot find file");
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean ReadBinFile(String filename)
	{
		FileInputStream in = null;
		try
		{
			// create file input stream
			in = new FileInputStream(filename);
			int length = in.available();
			m_binData = new byte[length];
			in.read(m_binData);

			// convert binary data into text format, and store in the string
			String str = new String(m_binData);
			m_strText = "";
			int value = 0;

			// Reads pairs of hex digits back into one char each; for example, "4A" gives (4<<4)+10
			// = 74. An odd length throws on charAt(i+1) and returns false.
			for (int i=0; i<str.length(); i+=2)
			{
				// getNumericValue gives 10 to 15 for a to f in either case, so it also reads the
				// uppercase output of Write2BinaryFile.
				value = (Character.getNumericValue(str.charAt(i))<<4);
				value += Character.getNumericValue(str.charAt(i+1));
				m_strText += (char)value;
			}

			in.close();
		} catch (FileNotFoundException e)
		{
			// file name is not found
			log.debug("Cannot find config file, use default value to instead.");
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		} finally
		{
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
		return true;
	}

	public boolean ReadBinByte(byte[] binData)
	{
		// used to read binary config file
		try
		{
			m_binData = binData;

			// convert binary data into text format, and store in the string
			String str = new String(m_binData);
			m_strText = "";
			int value = 0;

			for (int i=0; i<str.length(); i+=2)
			{
				value = (Character.getNumericValue(str.charAt(i))<<4);
				value += Character.getNumericValue(str.charAt(i+1));
				m_strText += (char) value;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean Write2TextFile(String filename)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(filename);
			out.write(m_strText.getBytes("ISO-8859-1"));
			out.close();

		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean Write2BinaryFile(String filename)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(filename);
			// Writes the hex digits in uppercase; ReadBinFile accepts either case.
			out.write(m_strBin.toUpperCase().getBytes());
			out.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getTextString()
	{
		return m_strText;
	}
	public String getBinString()
	{
		return m_strBin;
	}
	
	/**
	 * Converts a hex-encoded file to text. Defaults are ./config into ./config.ini, and the first
	 * two arguments override them.
	 */
	public static void main(String[] argv)
	{
		FileConverter pro = new FileConverter();
		String src="./config";
		String dest="./config.ini";
		if(argv.length >=2)
		{
			src = argv[0];
			dest = argv[1];
		}
		pro.ReadBinFile(src);
		pro.Write2TextFile(dest);
	}
}

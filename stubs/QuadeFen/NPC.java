package QuadeFen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

/**
 * Stand-in for the native fax/pager/SMS modem library (IFTNPC) behind QuadeFen.NPC; no modem is
 * driven. Each send appends one line "KIND\tnumber\ttext" to MODEM_LOG in the
 * working directory (KIND is FAX, PAGER or SMS; the pager line carries the pager device, as the
 * library gets no number; line breaks in the text are written as \n).
 */
public class NPC
{
	public static final String MODEM_LOG = "modem.log";

	String m_device;	// open fax/pager device or SMS port, null while closed
	String m_pin;		// PIN of the SMS modem

	public boolean InitFax(String device, String reserved, String localStationId)
	{
		m_device = device;
		return true;
	}

	public boolean SendFax(String number, String text)
	{
		return send("FAX", number, text);
	}

	public void TermFax()
	{
		m_device = null;
	}

	public boolean InitPager(String device)
	{
		m_device = device;
		return true;
	}

	public boolean SendPager(String text)
	{
		return send("PAGER", m_device, text);
	}

	public void TermPager()
	{
		m_device = null;
	}

	/** Returns 0 when the modem on COM port comPort is open. */
	public int InitSms(int comPort, String pin, int reserved)
	{
		m_device = "COM" + comPort;
		m_pin = pin;
		return 0;
	}

	public boolean SendSms(String tel, String text)
	{
		return send("SMS", tel, text);
	}

	/** The modem takes the new PIN only when oldPin is its current one. */
	public boolean ChangePinSms(String oldPin, String newPin)
	{
		if (m_device == null || !Objects.equals(m_pin, oldPin))
			return false;
		m_pin = newPin;
		return true;
	}

	public void TermSms()
	{
		m_device = null;
	}

	/** Appends the line of one send; false when the device is closed or the file cannot be written. */
	boolean send(String kind, String number, String text)
	{
		if (m_device == null)
			return false;
		String line = kind + "\t" + number + "\t" + text.replaceAll("\r?\n|\r", "\\\\n") + "\n";
		synchronized (NPC.class)
		{
			try
			{
				Files.writeString(Paths.get(MODEM_LOG), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		}
	}
}

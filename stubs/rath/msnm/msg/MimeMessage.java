package rath.msnm.msg;

/**
 * Stand-in for the MSN client library's message. Only the text is kept; kind and font effect
 * only shape the wire format, which the stand-in has none of.
 */
public class MimeMessage
{
	String m_message;

	public MimeMessage(String message)
	{
		m_message = message;
	}

	public void setKind(int kind)
	{
	}

	public void setEffectCode(String effectCode)
	{
	}

	public String getMessage()
	{
		return m_message;
	}
}

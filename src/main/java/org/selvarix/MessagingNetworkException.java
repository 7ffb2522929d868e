package org.selvarix;

/**
 * A login or send that the messaging network refused or could not carry out.
 */
public class MessagingNetworkException extends Exception
{
    public MessagingNetworkException(String msg)
    {
        super(msg);
    }
}

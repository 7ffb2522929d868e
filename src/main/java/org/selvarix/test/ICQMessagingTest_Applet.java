package org.selvarix.test;

/**
 * Names the log category of the ICQ messaging layer.
 */
public class ICQMessagingTest_Applet
{
}

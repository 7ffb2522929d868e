package com.quadefen.Jnpc.utl;

import java.util.regex.Pattern;

/**
 * String helpers of the notification services.
 */
public class StringUtl
{
	// splits at each separator; empty fields are kept, so "1..3" gives "1", "", "3"
	public static String[] split(String str, char separator)
	{
		return str.split(Pattern.quote(String.valueOf(separator)), -1);
	}
}

/*
 * Percent-encodes text for a form body: the text is turned into UTF-8 bytes, letters, digits and
 * "-_.~" stay as they are, and every other byte becomes a %XX hex pair.
 */
package unnamed;

import de.drarotia.Main;

/**
 * URL-encodes a tweet as UTF-8 for a form body.
 */
public class TweetEncoder
{

	private final Main main;

	public TweetEncoder(Main main)
	{
		this.main = main;
	}

	public String encode(String text)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			byte[] bytes = text.getBytes("UTF-8");
			for (int i = 0 ; i < bytes.length ; i++)
			{
				// Masks the sign bit, so non-ASCII bytes give 128 to 255.
				int c = bytes[i] & 0xff;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '~')
				{
					sb.append((char)c);
				}
				else
				{
					// Pads to two digits: byte 10 gives "%0A" and a space "%20".
					sb.append(c < 16 ? "%0" : "%").append(Integer.toHexString(c).toUpperCase());
				}
			}
		}
		catch (Exception e)
		{
			main.log("encode: " + e);
		}
		return sb.toString();
	}
}

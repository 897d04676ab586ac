package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Holds settings that loadAppProperties can replace with application descriptor properties. Fields
 * keep these defaults until that method runs.
 */
public class AppConfig
{

	/**
	 * Custom error text if connection failure occurs. 
	 */
	public static String connectionErrorMessage = "Sorry, there was a connection problem.\n\nPlease check your network settings or contact your service provider.";

	/**
	 * Whether to show GMG promotional text.
	 */
	public static boolean gmgEnabled = false;

	/**
	 * Custom URL for the GMG promotional text.
	 */
	public static String gmgUrl = "http://www.portal.example";

	/**
	 * Custom label for the GMG promotional text.
	 */
	public static String gmgLabel = "Play More Games";

	/**
	 * Whether exit requests are ignored.
	 */
	public static boolean ignoreExitRequest = false;

	/**
	 * Whether to flip right and left softkeys
	 */
	public static boolean flipSoftkeys = false;

	/**
	 * Whether to allow landscape display mode.
	 */
	public static boolean allowLandscape = false;

	/**
	 * URL for the Twitpic service.
	 */
	public static String twitpicUrl = "http://java.portal.example/twitterbytes/gateway.php";

	/**
	 * Reads each property in turn, and an absent property leaves its field unchanged. Any
	 * exception is printed and the remaining properties are not read.
	 */
	public static void loadAppProperties(MIDlet midlet)
	{
		try
		{
			String value;

			// Read GMG URL from app properties and override default.
			value = midlet.getAppProperty("Sprite-GMG-URL");
			if (value != null)
			{
				value = value.trim();
				System.out.println("Sprite-GMG-URL: " + value);
				// Only the exact value "disable" (after trimming) turns the text off. Any other
				// value, even an empty one, turns it on and becomes the URL.
				if (value.equals("disable"))
				{
					gmgEnabled = false;
				}
				else
				{
					gmgEnabled = true;
					gmgUrl = value;
				}
			}

			// GMG properties
			value = midlet.getAppProperty("Sprite-GMG-IgnoreExitRequest");
			if (value != null)
			{
				value = value.toLowerCase().trim();
				System.out.println("Sprite-GMG-IgnoreExitRequest: " + value);
				// The match ignores case, and a value other than "true" or "false" keeps the
				// current setting.
				if (value.equals("true"))
				{
					ignoreExitRequest = true;
				}
				else if (value.equals("false"))
				{
					ignoreExitRequest = false;
				}
			}

			value = midlet.getAppProperty("Sprite-GMG-Label");
			if (value != null)
			{
				System.out.println("Sprite-GMG-Label: " + value);
				gmgLabel = value.trim();
			}

			// Read softkey mappings from app properties.
			value = midlet.getAppProperty("Sprite-Flip-Softkeys");
			if (value != null)
			{
				value = value.toLowerCase().trim();
				System.out.println("Sprite-Flip-Softkeys: " + value);
				// Only "true" is acted on, so this property can switch the option on but never
				// off.
				if (value.equals("true"))
				{
					flipSoftkeys = true;
				}
			}

			// Check if landscape mode is allowed.
			value = midlet.getAppProperty("Sprite-Allow-Landscape");
			if (value != null)
			{
				value = value.toLowerCase().trim();
				System.out.println("Sprite-Allow-Landscape: " + value);
				if (value.equals("true"))
				{
					allowLandscape = true;
				}
			}

			// Custom Twitpic URL
			value = midlet.getAppProperty("Sprite-Twitpic-URL");
			if (value != null)
			{
				value = value.trim();
				System.out.println("Sprite-Twitpic-URL: " + value);
				// A blank value keeps the default URL.
				if (value.length() > 0)
				{
					twitpicUrl = value;
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}

/*
 * Posts a tweet with an image to AppConfig.twitpicUrl on its own thread, which the constructor
 * starts. run builds a form-encoded body: the message, the cipher-encoded username and password,
 * and the app's preview bytes as base64. It sends this by HTTP POST, reads the whole reply, then
 * sets the app's pending message and stage. A reply of exactly "ok" deletes the timed tweet and
 * goes to stage 4; any other reply goes to stage 422; an exception returns to the previous stage.
 */
package unnamed;

import de.drarotia.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class TweetPoster implements Runnable
{

	private final Main app;

	private Thread worker;

	public RecordStoreHelper textCipher = new RecordStoreHelper();

	/**
	 * Image data to be uploaded.
	 */
	private byte[] imageData = null;

	/**
	 * Tweet source.
	 */
	private int tweetSource = -1;

	/**
	 * The upload starts at once, and run reads the tweet text, credentials and preview bytes from
	 * app, so these must be set before construction.
	 */
	public TweetPoster(Main app, int source)
	{
		this.app = app;
		this.tweetSource = source;
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Characters used in this MIME encoding.
	 */
	public static final byte base64Alphabet[] =
	{
	    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
	    'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
	    'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
	    'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	    '+', '/'
	};

	/**
	 * Padding character.
	 */
	public static final byte padChar = '=';

	public void run()
	{
		StringBuffer data = new StringBuffer();
		boolean ok = true;
		HttpConnection conn = null;
		DataOutputStream os = null;
		InputStream is = null;
		imageData = app.appState.previewBytes;
	    
		try
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();

			// Write the form fields ahead of the image data
			String fields = "&function=twitter";
			fields = fields + "&msg=" + urlEncode(app.tweetText);

		    // Add username and password
		    fields += "&ti=" + urlEncode(textCipher.encode(app.appState.username.trim()));
		    fields += "&tp=" + urlEncode(textCipher.encode(app.appState.password.trim()));

			fields = fields + "&type=jpeg&data=";
			body.write(fields.getBytes());
			// fieldsLength is used only by the log line below, to report the size of the base64
			// part alone.
			int fieldsLength = fields.getBytes().length;
				
			try
			{
				encodeBase64(imageData, 0, imageData.length, body);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			byte[] bodyBytes = body.toByteArray();
				
			System.out.println("Encoded image size: " + (bodyBytes.length - fieldsLength));
			
			conn = (HttpConnection)Connector.open(AppConfig.twitpicUrl, Connector.READ_WRITE, true);

			conn.setRequestMethod(HttpConnection.POST);
			// Content-Length counts the body plus the two CRLF pairs written after it.
			conn.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length + 2 + 2));
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Connection", "close");

			os = conn.openDataOutputStream();
			os.write(bodyBytes);
			os.flush();
			os.writeByte(0x0d); os.writeByte(0x0a);

			os.writeByte(0x0d); os.writeByte(0x0a);
			os.flush();

			is = conn.openInputStream();
			int o = -1;
			// The reply is read byte by byte as chars until the server closes the stream.
			while ((o = is.read()) != -1)
			{
				data.append((char)o);
			}
		}
		catch(Exception err)
		{
			ok = false;
			System.out.println(err.toString());
		    err.printStackTrace();
		}
		finally
		{
			try
			{
				if (os != null)
				{
					os.close();
				}

				if (is != null)
				{
					is.close();
				}

				if (conn != null)
				{
					conn.close();
				}
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
				e.printStackTrace();
			}
		}

		log("twitpic response: " + data.toString());
		
		// Clear reference
		worker = null;
		
		if (ok)
		{
			// Only an exact "ok" body counts as success; "ok\n" would not.
			if (data.toString().equals("ok"))
			{
				app.deleteTimedTweet();
				app.pendingMessage = "Your tweet has been sent.";
				app.setStage(4);
			}
			else
			{
				app.pendingMessage = "Your tweet could not be sent. Check your settings.";
				app.setStage(422);
			}
		}
		else
		{
			app.pendingMessage = "An error occured while sending the data.";
			app.setStage(app.previousStage);
		}
	}

	/**
	 * Encodes byte array into base64 string.
	 */
	public static int encodeBase64(byte[] data, int off, int len, OutputStream os)
	throws Exception {
	    // Encodes whole 3-byte groups into 4 chars, then pads the 1 or 2 leftover bytes. For len
	    // 5, modulus is 2 and x is 3: one group gives 4 chars, the remainder gives 3 chars plus
	    // '=', and the result is 3 / 3 * 4 + 4 = 8.
	    int modulus = len % 3;
	    int x = len - modulus;

	    for (int i = off; i < off + x; i += 3) {
	        int op1 = data[i] & 0xff;
	        int op2 = data[i + 1] & 0xff;
	        int op3 = data[i + 2] & 0xff;
	        // The 24 bits of each group are split into four 6-bit indexes, highest bits first.
	        os.write(base64Alphabet[op1 >>> 2 & 0x3f]);
	        os.write(base64Alphabet[(op1 << 4 | op2 >>> 4) & 0x3f]);
	        os.write(base64Alphabet[(op2 << 2 | op3 >>> 6) & 0x3f]);
	        os.write(base64Alphabet[op3 & 0x3f]);
	    }

	    switch (modulus) {
	    case 1:
	        int op1 = data[off + x] & 0xff;
	        int sixbit1 = (op1 >>> 2) & 0x3f;
	        // A single leftover byte puts its low 2 bits at the top of the second index, with the
	        // lower 4 bits zero, before two pad chars.
	        int sixbit2 = ((op1 << 4) & 0x3f);
	        os.write(base64Alphabet[sixbit1]);
	        os.write(base64Alphabet[sixbit2]);
	        os.write(padChar);
	        os.write(padChar);
	        break;
	    case 2:
	        op1 = data[off + x] & 0xff;
	        int op2 = data[off + x + 1] & 0xff;
	        sixbit1 = (op1 >>> 2) & 0x3f;
	        sixbit2 = (op1 << 4 | op2 >>> 4) & 0x3f;
	        int sixbit3 = (op2 << 2) & 0x3f;
	        os.write(base64Alphabet[sixbit1]);
	        os.write(base64Alphabet[sixbit2]);
	        os.write(base64Alphabet[sixbit3]);
	        os.write(padChar);
	    }

	    // Returns the number of chars written, always a multiple of 4; a zero length writes
	    // nothing and returns 0.
	    return (x / 3 * 4
	        + (modulus == 0 ? 0 : 4));
	}

	public void log(String msg)
	{
		app.log(msg);
	}

	/**
	 * Performs HTML URL encoding.
	 * 
	 * @param text Original text.
	 * @return URL encoded text.
	 */
	public String urlEncode(String text)
	{
		StringBuffer sb = new StringBuffer();
		char[] textChars = text.toCharArray();
		
		for (int i = 0 ; i < textChars.length ; i++)
		{
			int c = textChars[i];
			// Latin-1 has no such character, so it is sent as '?'.
			if (c > 255 || c < 0)
			{
				// The substitute '?' (63) is itself in the escape list below, so it is sent as
				// %3F.
				c = '?';
			}
			// Control chars, anything from 127 up, and the listed reserved and unsafe chars become
			// % plus two upper-case hex digits. For example, space gives %20, newline gives %0A
			// and 'é' (233) gives %E9. Letters, digits and chars such as '-', '_' and '.' pass
			// through unchanged.
			if (c <= 31 || c >= 127 || c == 36 || c == 38 || c == 43 || c == 44 || c == 47
				|| c == 58 || c == 59 || c == 61 || c == 63 || c == 64 || c == 32
				|| c == 34 || c == 60 || c == 62 || c == 35 || c == 37 || c == 123
				|| c == 125 || c == 124 || c == 92 || c == 94 || c == 126 || c == 91
				|| c == 93 || c == 96
			)
			{
				String hex = Integer.toHexString(c);
				// toHexString gives a single digit for values under 16, so a leading zero keeps
				// every escape at two digits.
				if (hex.length() < 2)
				{
					hex = "0" + hex;
				}
				sb.append("%" + hex.toUpperCase());
			}
			else
			{
				sb.append((char)c);
			}
		}
		
		return sb.toString();
	}
}

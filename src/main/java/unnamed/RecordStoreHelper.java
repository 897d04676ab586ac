/*
 * Swaps characters between two fixed alphabets. encode replaces a char found in the plain alphabet
 * with the char at the same index in the cipher alphabet, and decode does the reverse lookup.
 * Characters absent from the searched alphabet pass through unchanged.
 */
package unnamed;

/**
 * Simple substitution cipher for text.
 */
public class RecordStoreHelper
{

	/**
	 * Plain text alphabet.
	 */
	private final char[] plainAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVW& ".toCharArray();

	private final char[] cipherAlphabet = "DPWqOhbdlgIuRKoCALmkQUs iFVNrSvcpT&MJewynfazGxtjHEB".toCharArray();
	
	/**
	 * Encodes text with the substitution cipher.
	 */
	public String encode(String text)
	{
		StringBuffer encrypted = new StringBuffer();
		char[] textChars = text.toCharArray();
		boolean found = false;
		
		for (int i = 0 ; i < textChars.length ; i++)
		{
			found = false;
			// Scans the whole alphabet for every input char with no early exit, appending once per
			// matching entry.
			for (int c = 0 ; c < plainAlphabet.length ; c++)
			{
				if (plainAlphabet[c] == textChars[i])
				{
					encrypted.append(cipherAlphabet[c]);
					found = true;
				}
			}
			
			if (!found)
			{
				encrypted.append(textChars[i]);
			}
		}
		
		return encrypted.toString();
	}
	
	public String decode(String text)
	{
		StringBuffer decrypted = new StringBuffer();
		char[] textChars = text.toCharArray();
		boolean found = false;
		
		for (int i = 0 ; i < textChars.length ; i++)
		{
			found = false;
			for (int c = 0 ; c < cipherAlphabet.length ; c++)
			{
				if (cipherAlphabet[c] == textChars[i])
				{
					decrypted.append(plainAlphabet[c]);
					found = true;
				}
			}
			
			// Characters not in the cipher alphabet are copied as they are, so decode leaves them
			// untouched just as encode did.
			if (!found)
			{
				decrypted.append(textChars[i]);
			}
		}
		
		return decrypted.toString();
	}
}

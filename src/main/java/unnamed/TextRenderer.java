package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text for the layout. The bitmap fonts under /fonts are not shipped, so the handset's own
 * font stands in: the thin font plain, the regular one bold, always in the renderer's own colour.
 */
public class TextRenderer
{

	/**
	 * Text colour, fixed as in a bitmap font.
	 */
	public int color = 0x202020;

	private final Font font;

	public TextRenderer(String fontPath)
	{
		// Only the "_thin" suffix picks the plain style; every other path gives bold.
		int style = fontPath.endsWith("_thin") ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
	}

	public void drawString(Graphics g, String text, int x, int y)
	{
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int stringWidth(String text)
	{
		return font.stringWidth(text);
	}

	public int getHeight()
	{
		return font.getHeight();
	}

	/**
	 * Breaks the text with "\n" so that no line is wider than width; words wider than a line are
	 * broken where they reach the edge.
	 */
	public String wrapText(String text, int width)
	{
		StringBuffer out = new StringBuffer();
		// Each "\n" starts a new line. Empty text splits into no paragraphs and gives "".
		String[] paragraphs = split("\n", text);
		for (int p = 0 ; p < paragraphs.length ; p++)
		{
			if (p > 0) out.append('\n');
			String line = "";
			String[] words = split(" ", paragraphs[p]);
			for (int w = 0 ; w < words.length ; w++)
			{
				String word = words[w];
				String joined = line.length() == 0 ? word : line + " " + word;
				if (stringWidth(joined) <= width)
				{
					line = joined;
					continue;
				}
				if (line.length() > 0)
				{
					out.append(line).append('\n');
				}
				// An overlong word is cut at its longest prefix that fits, never under one
				// character, so a single glyph wider than width still moves on instead of looping.
				while (word.length() > 1 && stringWidth(word) > width)
				{
					int n = word.length() - 1;
					while (n > 1 && stringWidth(word.substring(0, n)) > width) n--;
					out.append(word.substring(0, n)).append('\n');
					word = word.substring(n);
				}
				line = word;
			}
			out.append(line);
		}
		return out.toString();
	}

	/**
	 * Splits the text at each delimiter, empty parts kept: n delimiters give n+1 parts, and ""
	 * gives none.
	 */
	public static String[] split(String delimiter, String text)
	{
		Vector parts = new Vector();
		if (text.length() > 0)
		{
			int start = 0;
			int end;
			while ((end = text.indexOf(delimiter, start)) != -1)
			{
				parts.addElement(text.substring(start, end));
				start = end + delimiter.length();
			}
			// The rest after the last delimiter is always added, so "a," split at "," gives "a"
			// and "".
			parts.addElement(text.substring(start));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}

package com.eltelor.modules.dts.editor.templateeditor;

/**
 * An inclusive integer range that limits the values of a template attribute. The bounds are kept
 * as the strings read from or written to the template file, so a file round-trips unchanged.
 */
public class TemplateRange implements Cloneable
{
	private String low = "";
	private String high = "";

	public TemplateRange()
	{
	}

	public String getLow() { return low; }

	/**
	 * Null becomes "", and surrounding spaces are removed before the value is stored.
	 */
	public void setLow(String s) { low = (s == null) ? "" : s.trim(); }

	public String getHigh() { return high; }

	public void setHigh(String s) { high = (s == null) ? "" : s.trim(); }

	/**
	 * Throws NumberFormatException when the low bound is not an integer.
	 */
	public int getLowValue() { return Integer.parseInt(low); }

	/**
	 * Throws NumberFormatException when the high bound is not an integer.
	 */
	public int getHighValue() { return Integer.parseInt(high); }

	/**
	 * Checks the bounds. Returns null if valid, otherwise a message.
	 */
	public String validate()
	{
		// An empty bound fails as not an integer. "1787" and "1959" are valid; "1959" and "1787"
		// fail as low greater than high.
		int lo, hi;
		try
		{
			lo = getLowValue();
		}
		catch (NumberFormatException e)
		{
			return "Range low value '" + low + "' is not an integer.";
		}
		try
		{
			hi = getHighValue();
		}
		catch (NumberFormatException e)
		{
			return "Range high value '" + high + "' is not an integer.";
		}
		if (lo > hi)
			return "Range low value " + lo + " is greater than high value " + hi + ".";
		return null;
	}

	/**
	 * True if value is an integer between low and high, both included.
	 */
	public boolean validate(String value)
	{
		try
		{
			// The bounds are parsed on every call, so a bad bound makes every value false. Equal
			// bounds allow exactly one value.
			int i = Integer.parseInt(value.trim());
			return i >= getLowValue() && i <= getHighValue();
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public Object clone()
	{
		try
		{
			// The shallow copy is enough because both fields are immutable Strings.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// cannot happen, the class is Cloneable
			throw new InternalError(e.toString());
		}
	}

	public String toString()
	{
		return "range=" + low + ":" + high;
	}
}

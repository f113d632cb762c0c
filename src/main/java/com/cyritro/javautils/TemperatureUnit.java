package com.cyritro.javautils;

import java.text.DecimalFormat;

public enum TemperatureUnit
{

	/**
	 * Degree Celsius
	 */
	Celsius(R.string.celsius),

	/**
	 * Degree Fahrenheit
	 */
	Fahrenheit(R.string.fahrenheit),

	/**
	 * Degree Kelvin
	 */
	Kelvin(R.string.kelvin);

	/**
	 * Default temperature unit
	 */
	public static final TemperatureUnit DEFAULT_VALUE = Fahrenheit;

	// Fields

	private final int mNameStringId;


	// Constructors

	TemperatureUnit(int nameStringId)
	{
		mNameStringId = nameStringId;
	}

	// Methods

	public	int getName()
	{
		// This is a string resource id, not the display text.
		return mNameStringId;
	}

	/**
	 * Convert a temperature of one unit into another.
	 * Use this method to convert a temperature difference rather than an absolute temperature
	 * @param value - Value to convert.
	 * @param to - Unit to convert <i>value</i> to.
	 * @return the magnitude of <i>value</i>.
     */
	public double convertMagnitude(double value, TemperatureUnit to)
	{
		return convertMagnitude(value, this, to);
	}
	/**
	 * Convert a temperature of one unit into another.
	 * Use this method to convert a temperature difference rather than an absolute temperature
	 * @param value - Value to convert.
	 * @param from - Unit to convert <i>value</i> from.
	 * @param to - Unit to convert <i>value</i> to.
	 * @return the magnitude of <i>value</i>.
	 */
	public static double convertMagnitude(double value, TemperatureUnit from, TemperatureUnit to) {

		switch (from) {
			case Celsius:

				switch (to) {
					case Fahrenheit:
						//Multiply the value by 1.8
						return value * 9.0 / 5.0;
					case Kelvin:
						return value;
				}

				break;
			case Fahrenheit:

				switch (to) {
					case Celsius:
					// A Kelvin degree is the same size as a Celsius degree, so both use 5/9, and
					// no offset applies to a difference.
					case Kelvin:
						//Multiply the value by the 5/9 ratio
						return value * 5.0 / 9.0;
				}

				break;
			case Kelvin:

				switch (to) {
					case Celsius:
						//Kelvin and Celsius have the same magnitude.
						return value;
					case Fahrenheit:
						return value * 9.0 / 5.0;
				}

				break;
		}
		// The same unit on both sides falls through to here and comes back unchanged.
		return value;
	}


	/**
	 * Convert a temperature of one unit into another.
	 * Use this method to convert an absolute temperature rather than a temperature difference
	 * @param value - Value to convert.
	 * @param to - Unit to convert <i>value</i> to.
	 * @return the converted value.
	 */
	public double convert(double value, TemperatureUnit to)
	{
		return convert(value, this, to);
	}
	/**
	 * Convert a temperature of one unit into another.
	 * Use this method to convert an absolute temperature rather than a temperature difference
	 * @param value - Value to convert.
	 * @param from - Unit to convert <i>value</i> from.
	 * @param to - Unit to convert <i>value</i> to.
	 * @return the converted value.
	 */
	public static double convert(double value, TemperatureUnit from, TemperatureUnit to)
	{

		switch (from)
		{

			case Celsius:

				switch (to)
				{

					case Fahrenheit:
						return (value * 9.0 / 5.0) + 32.0;

					case Kelvin:
						return value + 273.15;
				}

				break;

			case Fahrenheit:

				switch (to)
				{

					case Celsius:
						return (value - 32.0) * 5.0 / 9.0;

					case Kelvin:
						// 459.67 is absolute zero in Fahrenheit, so 32 F gives 491.67 * 5/9 =
						// 273.15 K.
						return (value + 459.67) * 5.0 / 9.0;
				}

				break;

			case Kelvin:

				switch (to)
				{

					case Celsius:
						return value - 273.15;

					case Fahrenheit:
						return (value * 9.0 / 5.0) - 459.67;
				}

				break;
		}

		return value;
	}

	/**
	 * Get the temperature as a string without a unit letter, rounded to at most two decimal places.
	 */
	public static String getDegreeString(double value)
	{
		return getDegreeString(null, value);
	}

	/**
	 * Get the temperature as a string, using the given unit of temperature, and rounded to at most two decimal places.
	 */
	public static String getDegreeString(TemperatureUnit unit, double value)
	{
		return getDegreeString(unit, value, 2);
	}

	/**
	 * Get the temperature as a string, using the given unit of temperature.
	 * @param unit - The temperature unit to use
	 * @param value - The data value
	 * @param decimal - The number of decimal places to show
     */
	public static String getDegreeString(TemperatureUnit unit, double value, int decimal)
	{
		final String ret;
		if (unit != null)
		{
			switch (unit)
			{
				case Fahrenheit:
					ret = "%1$s\u00b0 F";
					break;
				case Celsius:
					ret = "%1$s\u00b0 C";
					break;
				case Kelvin:
					ret = "%1$s\u00b0 K";
					break;
				default:
					ret = "%1$s\u00b0";
					break;
			}
		}
		else
		{
			ret = "%1$s\u00b0";
		}
		// A decimal count of zero or less gives a whole number. '#' drops trailing zeros, so 21.50
		// prints as "21.5".
		StringBuilder b = new StringBuilder("##");
		if (decimal > 0)
		{
			b.append(".");
			for (int i = 0; i < decimal; ++i)
			{
				b.append("#");
			}
		}
		String format = b.toString();
		DecimalFormat f = new DecimalFormat(format);
		String val = f.format(value);
		return String.format(ret, val);
	}

	public static TemperatureUnit fromIndex(int index) {
		// Only 0 maps to Fahrenheit and every other index maps to Celsius, so Kelvin never comes
		// back from an index.
		switch (index) {
			case 0:
				return TemperatureUnit.Fahrenheit;
			default:
				return TemperatureUnit.Celsius;
		}
	}

	public int getIndex() {
		// Kelvin shares index 1 with Celsius, so passing it through fromIndex returns Celsius.
		switch (this) {
			case Fahrenheit:
				return 0;
			default:
				return 1;
		}
	}

	public int getMinimumValueForArcControl() {
		// Every unit other than Celsius, Kelvin included, uses the 50 to 100 range.
		switch (this) {
			case Celsius:
				return 10;
			default:
				return 50;
		}
	}

	public int getMaximumValueForArcControl() {
		switch (this) {
			case Celsius:
				return 38;
			default:
				return 100;
		}
	}

	public float getIncrementValue(float value) {
		float retVal = 1.0f;
		switch (this) {
			case Celsius:
				retVal = 0.5f;
				// The step snaps to the next half degree: if the fraction comes back as 0.3, 20.3
				// steps by 0.2 to 20.5, and 20.7 steps by 0.3 to 21.0.
				float decimal = (float) Utils.round(value - Math.floor(value), 1);
				if (decimal != 0.0f && decimal != 0.5f) {
					if (decimal < 0.5f) {
						retVal = 0.5f - decimal;
					} else {
						retVal = 1.0f - decimal;
					}
				}
				return retVal;

			default:
				break;
		}
		return retVal;
	}

	public float getDecrementValue(float value) {
		float retVal = 1.0f;
		switch (this) {
			case Celsius:
				retVal = 0.5f;
				// The step snaps down to the previous half degree: a fraction of 0.3 turns 20.3
				// into 20.0, and 20.7 steps by 0.2 to 20.5.
				float decimal = (float) Utils.round(value - Math.floor(value), 1);
				if (decimal != 0.0f && decimal != 0.5f) {
					if (decimal > 0.5f) {
						retVal = decimal - 0.5f;
					} else {
						retVal = decimal;
					}
				}
				return retVal;
			default:
				break;
		}
		return retVal;
	}

}

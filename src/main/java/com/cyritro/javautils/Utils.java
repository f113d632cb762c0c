package com.cyritro.javautils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils
{
	/**
	 * Round value to the given number of decimal places, halves away from zero (0.25 gives 0.3 for
	 * one place). The decimal text of value is rounded, so 0.29999 comes back as 0.3.
	 */
	public static double round(double value, int places)
	{
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}
}

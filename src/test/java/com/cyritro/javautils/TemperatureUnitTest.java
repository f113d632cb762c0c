/*
 * Checks TemperatureUnit in one test: point conversions both ways between Celsius, Fahrenheit and
 * Kelvin, span conversions with convertMagnitude, and the string resources that getName returns.
 */
package com.cyritro.javautils;

import static com.cyritro.javautils.TemperatureUnit.Celsius;
import static com.cyritro.javautils.TemperatureUnit.Fahrenheit;
import static com.cyritro.javautils.TemperatureUnit.Kelvin;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemperatureUnitTest {
    @Test
    public void convertsBetweenItsThreeUnitsAndNamesThem() {
        // The receiver is the source unit and the argument is the target: water boils at 100 °C,
        // 212 °F and 373.15 K, and each pair is checked both ways within 1e-9.
        assertEquals(212.0, Celsius.convert(100, Fahrenheit), 1e-9);
        assertEquals(373.15, Celsius.convert(100, Kelvin), 1e-9);
        assertEquals(100.0, Fahrenheit.convert(212, Celsius), 1e-9);
        assertEquals(373.15, Fahrenheit.convert(212, Kelvin), 1e-9);
        assertEquals(100.0, Kelvin.convert(373.15, Celsius), 1e-9);
        assertEquals(212.0, Kelvin.convert(373.15, Fahrenheit), 1e-9);
        // A span carries no offset: 10 Celsius degrees are 18 Fahrenheit degrees (10 × 9/5), and
        // 18 Fahrenheit degrees are 10 kelvin.
        assertEquals(18.0, Celsius.convertMagnitude(10, Fahrenheit), 1e-9);
        assertEquals(10.0, Fahrenheit.convertMagnitude(18, Kelvin), 1e-9);
        assertEquals(18.0, Kelvin.convertMagnitude(10, Fahrenheit), 1e-9);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Celsius Fahrenheit Kelvin", context.getString(Celsius.getName()) + " "
                + context.getString(Fahrenheit.getName()) + " " + context.getString(Kelvin.getName()));
    }
}

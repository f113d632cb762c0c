/*
 * Generic single-method callback that maps one input of type T to a result of type R.
 */
package com.cyritro.javautils;

public interface Function<T, R>
{
	/**
	 * Takes one value and returns the mapped result.
	 */
	R call(T val);
}

package com.meldevio.plugins.realsafe

/**
 * Carries the plugin's error value as rstCause; the Exception itself has no message or cause of
 * its own.
 */
class ApiException(val rstCause: Realsafe.RealsafePluginException) : Exception()

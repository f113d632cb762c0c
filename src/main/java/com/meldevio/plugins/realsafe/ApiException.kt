package com.meldevio.plugins.realsafe

/**
 * Carries the plugin's error value as rstCause; its name is the message.
 */
class ApiException(val rstCause: Realsafe.RealsafePluginException) : Exception(rstCause.name)

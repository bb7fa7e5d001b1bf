/*
 * Base exception for license errors; open so narrower kinds can extend it.
 */
package com.welnonex.mobile.data.license

open class LicenseException(message: String) : Exception(message)

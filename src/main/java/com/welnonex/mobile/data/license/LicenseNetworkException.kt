/*
 * Subtype of LicenseException that callers can catch apart from its other failures.
 */
package com.welnonex.mobile.data.license

class LicenseNetworkException(message: String) : LicenseException(message)

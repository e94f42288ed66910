/*
 * Plain message-only Exception marking a failure caused by an outdated API.
 */
package com.calteria.auth.util

class ApiOutdatedException(message: String) : Exception(message)

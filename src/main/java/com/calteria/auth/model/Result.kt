/*
 * Loading, success or error state; Success may carry null data.
 */
package com.calteria.auth.model

sealed class Result<out T> {
    class Loading : Result<Nothing>()
    data class Success<out T>(val data: T? = null) : Result<T>()
    data class Error(val error: Throwable?) : Result<Nothing>()
}

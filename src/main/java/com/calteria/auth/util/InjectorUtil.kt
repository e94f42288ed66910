/*
 * Returns the shared ApiService, Storage and Repository instances through their getInstance
 * methods. It always passes the application context rather than the caller's own context.
 */
package com.calteria.auth.util

import android.content.Context
import com.calteria.auth.api.ApiService
import com.calteria.auth.repository.Repository
import com.calteria.auth.repository.Storage

object InjectorUtil {
    @JvmStatic
    fun provideApiService(context: Context) = ApiService.getInstance(context.applicationContext)

    @JvmStatic
    fun provideStorage(context: Context) = Storage.getInstance(context.applicationContext)

    @JvmStatic
    fun provideAuthRepository(context: Context) = Repository.getInstance(context.applicationContext)
}

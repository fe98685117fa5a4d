package com.norrilia.base

import okhttp3.ResponseBody

/**
 * What every screen shows for a request: the loader, the backend's error and a failed call.
 */
interface BaseView {
    fun showLoader(isLoading: Boolean)

    /**
     * Null when the failed response carries no body.
     */
    fun apiError(errorBody: ResponseBody?)

    fun apiFaliure()
}

/*
 * Declares a suspending interceptor that reads a request and ad size from a chain.
 */
package app.interceptor

import request.AdResultHelper
import request.InterceptRequest
import size.AdSizeInfo

interface Interceptor {
    suspend fun intercept(chain: Chain) : AdResultHelper

    interface Chain {
        fun request() : InterceptRequest
        fun getSize(): AdSizeInfo
    }
}

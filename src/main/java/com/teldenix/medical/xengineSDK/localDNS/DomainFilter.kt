/*
 * Decides for each host name whether it should go through the proxy. Without proxyAllSites a host
 * must match the whitelist; with it, every host passes except the app's own endpoints. In both
 * modes the blacklist can veto the result.
 */
package com.teldenix.medical.xengineSDK.localDNS

import android.util.Log
import com.teldenix.medical.xengineSDK.XNetConf

internal object DomainFilter {
    private val TAG = DomainFilter::class.java.simpleName
    /**
     * Each pattern matches the domain and its subdomains. Entries without a trailing $ still require
     * a full match, because matches is used.
     */
    private val WhiteSet = setOf(
        "(^|.*\\.)ted\\.com",
        "(^|.*\\.)tedcdn\\.com",
        "(^|.*\\.)ustc\\.edu\\.cn$",
        "(^|.*\\.)ip\\.sb$"
    )
    private val WhiteSetRegex = HashSet<Regex>()


    private val BlackSet = setOf(

        "(^|.*\\.)www\\.google\\.com$",
        "(^|.*\\.)mtalk\\.google\\.com$"
    )
    private val BlackSetRegex = HashSet<Regex>()
    var dflag = false

    init {
        WhiteSet.forEach { p ->
            WhiteSetRegex.add(p.toRegex())
        }
        BlackSet.forEach { p -> BlackSetRegex.add(p.toRegex()) }
    }


    /**
     * For example, "cdn.ted.com" matches through the ".*\." branch and "ted.com" through "^".
     * "notted.com" fails because that prefix must end in a dot.
     */
    fun isProxyNeeded(host: String): Boolean {
        val isWhiteMatched: Boolean
        if (!XNetConf.proxyAllSites) {
            val matchResult = WhiteSetRegex.firstOrNull {
                it.matches(host)
            }
            if (matchResult != null) {
                if (dflag) Log.d(TAG, host + " matches " + matchResult)
                isWhiteMatched = true
            } else isWhiteMatched = false
        } else {
            // apihost is compiled anew on each call.
            isWhiteMatched = host != XNetConf.uri.host && host != XNetConf.mysite.host &&
                    !XNetConf.apihost.toRegex().matches(host)
        }
        if (isWhiteMatched) {
            val matchResult = BlackSetRegex.firstOrNull {
                it.matches(host)
            }
            matchResult?.apply {
                if (dflag) Log.d(TAG, "$host matches $matchResult")
                return false
            }
            return true
        }
        return false
    }
}

/*
 * Builds backend URLs and runs requests described by a PGRequest, which pairs an OkHttp Request
 * with a transformer that turns response text into a typed result. call adds client headers and
 * can answer from SessionManager.networkCache, keyed by request URL. Otherwise it enqueues the
 * call and hands the caller the transformed result, the raw text, or an error on the main thread.
 * Network responses fill the cache only when caching was requested.
 */
package org.sydevio.retrogamecollector.services

import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.util.ExpiringContent
import org.sydevio.retrogamecollector.util.LogMaster
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.bodyContent

class NetworkCaller {
    /**
     * Chooses the base address that networkAddress puts in front of the endpoint;
     * FullEndpointProvided means the endpoint string is already a complete URL.
     */
    enum class Host {
        Query,
        Sync,
        FullEndpointProvided
    }

    companion object {
        private const val version = "v0007/"

        // older Android versions query over plain http
        private val queryBaseAddress =
                if (Utils.isAndroid7OrOlder())
                    "http://query.collector-api.example/"
                else
                    "https://query.collector-api.example/"
        
        private const val syncBaseAddress = "https://sync.collector-api.example/"

        /**
         * Joins base address, optional version segment and endpoint, so Query with versioned true
         * and "auctions.php" yields the query base, then the version path, then "auctions.php";
         * FullEndpointProvided returns the endpoint untouched and ignores versioned.
         */
        fun networkAddress(endpoint: String, host: Host, versioned: Boolean) : String {
            if (host == Host.FullEndpointProvided)
                return endpoint

            var baseAddress =
                when (host) {
                    Host.Query -> queryBaseAddress
                    Host.Sync -> syncBaseAddress
                    Host.FullEndpointProvided -> ""
            }

            if (versioned)
                baseAddress += version

            return baseAddress + endpoint
        }

        /**
         * onResponse receives the transformed value and onRawResponse the untransformed text;
         * onError fires on a transport failure, a non-2xx status, or an exception from the
         * transformer.
         */
        fun <T> call(
                pgrequest: PGRequest<T>,
                client: OkHttpClient,
                onResponse: (T) -> Unit,
                onRawResponse: ((String?) -> Unit)? = null,
                onError: (() -> Unit)? = null,
                cache: Boolean = false
        ) {
            val request = applyHeader(pgrequest.request)
            // The cache key comes from the original request's URL; applyHeader only adds headers,
            // so this matches the URL actually sent.
            val referenceUrl = pgrequest.request.url.toUrl().toString()

            if (cache) {
                val contentFromNetworkCache = SessionManager.networkCache[referenceUrl]
                val cachedResult = contentFromNetworkCache?.content
                if (cachedResult != null) {
                    LogMaster.log(LogMaster.LogType.Services, "CALLING (CACHED) ${request.headers}\n" + request.url)
                    LogMaster.printLog(LogMaster.LogType.Services)
                    // On a cache hit both callbacks run synchronously on the calling thread and no
                    // network call is made.
                    onResponse(pgrequest.transformer(cachedResult))
                    onRawResponse?.invoke(cachedResult)
                    return
                }
            }

            LogMaster.log(LogMaster.LogType.Services, "CALLING ${request.headers}\n" + request.url)
            LogMaster.log(LogMaster.LogType.Services, "INPUT:\n" + request.bodyContent())

            GlobalScope.launch(Dispatchers.IO) {
                client.newCall(request).enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        LogMaster.log(LogMaster.LogType.Services, "error calling " + request.url)
                        Handler(Looper.getMainLooper()).post {
                            onError?.invoke()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        LogMaster.log(LogMaster.LogType.Services, "finished calling " + request.url)
                        // The body is read here, on OkHttp's callback thread, because it can be
                        // consumed only once and a blocking read must stay off the main thread.
                        val resultText = response.body?.string()

                        LogMaster.log(LogMaster.LogType.Services, "OUTPUT:\n$resultText")
                        LogMaster.printLog(LogMaster.LogType.Services)
                        Handler(Looper.getMainLooper()).post {
                            // Only a 2xx status reaches the transformer or the cache.
                            if (response.isSuccessful) {
                                val result = try {
                                    // A null body is treated as empty text.
                                    pgrequest.transformer(resultText ?: "")
                                } catch (e: Exception) {
                                    onError?.invoke()
                                    return@post
                                }

                                // A body that the transformer rejects returns before this point,
                                // so it never enters the cache.
                                if (cache)
                                    SessionManager.networkCache.put(
                                        referenceUrl,
                                        ExpiringContent(resultText, 18000L)
                                    )

                                onResponse(result)
                                onRawResponse?.invoke(resultText)
                            } else
                                onError?.invoke()
                        }
                    }
                })
            }
        }

        /**
         * Returns a copy with client identification headers; packageName falls back to empty text
         * when there is no application context.
         */
        private fun applyHeader(request: Request): Request {
            return request.newBuilder()
                .addHeader("os", "android")
                .addHeader("packageName", (CollectorApplication.appContext?.packageName ?: ""))
                .addHeader("version", "1.3.52")
                .build()
        }
    }
}

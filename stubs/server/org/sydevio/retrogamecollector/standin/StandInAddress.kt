// Stand-in for the app's servers: the one setting that points every address the app names at the stand-in server.
package org.sydevio.retrogamecollector.standin

import android.content.Context
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The system property [property] ("collector.server", absent on a device) holds the stand-in server's base URL. While
 * it is set, every request through this interceptor goes to http://<base>/<original host>/<original path>?<query>;
 * without it requests leave unchanged.
 */
object StandInAddress : Interceptor {
    const val property = "collector.server"

    fun rewrite(url: String): String {
        val base = System.getProperty(property)?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return url
        val parsed = url.toHttpUrlOrNull() ?: return url
        if (url.startsWith("$base/")) return url
        return "$base/${parsed.host}${parsed.encodedPath}" + (parsed.encodedQuery?.let { "?$it" } ?: "")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val target = rewrite(request.url.toString())
        return chain.proceed(if (target == request.url.toString()) request else request.newBuilder().url(target).build())
    }

    /** Makes Picasso load through this interceptor; for the launcher and tests, where the setting is set. */
    fun installPicasso(context: Context) {
        // Picasso.setSingletonInstance throws IllegalStateException once a singleton exists; it is
        // swallowed here, so an earlier instance stays and loads without this interceptor.
        try {
            Picasso.setSingletonInstance(Picasso.Builder(context.applicationContext)
                .downloader(OkHttp3Downloader(OkHttpClient.Builder().addInterceptor(this).build())).build())
        } catch (alreadySet: IllegalStateException) {
        }
    }
}

/*
 * Logs each HTTP exchange passing through an OkHttp chain. Before sending, it logs a start line;
 * after the response arrives, it logs status, URL, elapsed time, body size and headers, with
 * credential header values masked. The body text is logged only for non-200 responses whose body
 * is neither content-encoded nor binary. intercept times the call around chain.proceed and returns
 * the same Response, since any logged body is read from a cloned buffer. The logger is resolved
 * lazily from the Koin root scope the first time it is used.
 */
package com.pelvaro.authmanagerlite.network

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import java.io.EOFException
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

class HttpLogInterceptor : AMLKoinComponent, Interceptor {
    /**
     * Lazy injection defers the Koin lookup until the first log line, so Koin must be started
     * before any request goes through.
     */
    private val logger: Logger2 by getKoin().rootScope.inject()
    private val logTag = "AMLHttpLogInterceptor"
    private val charset = Charset.forName("UTF-8")

    private val authorizationHeader = "Authorization"
    private val setCookieHeader = "Set-Cookie"
    private val cookieHeader = "Cookie"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        logRequest(request, chain)

        val startTime = System.nanoTime()
        val response = chain.proceed(request)
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)

        logResponse(response, tookMs)
        return response
    }

    /**
     * Only the method, URL and protocol are logged; request headers and body never are, and the
     * protocol is left out when the chain has no connection.
     */
    private fun logRequest(request: Request, chain: Interceptor.Chain) {
        val connection = chain.connection()
        val requestStart = "--> ${request.method()} ${request.url()}${if (connection != null) " ${connection.protocol()}" else ""}"
        logger.logInfo(logTag, requestStart)
        logger.logInfo(logTag, "--> END ${request.method()}")
    }

    private fun logResponseHeaders(response: Response) {
        val headers: Headers = response.headers()
        val count = headers.size()
        for (i in 0 until count) {
            val name = headers.name(i)
            // A masked value keeps only its length, so a 20-character cookie logs as "***20***".
            val value = if (isSensitiveHeader(name)) "***${headers.value(i).length}***" else headers.value(i)
            logger.logInfo(logTag, "$name: $value")
        }
    }

    /**
     * Nothing is logged for a response whose body is null, and that includes the status line.
     */
    private fun logResponse(response: Response, tookMs: Long) {
        val responseBody = response.body()
        if (responseBody != null) {
            val contentLength = responseBody.contentLength()
            // A contentLength of -1 means the length is unknown, for example with chunked
            // transfer, and it is printed as "unknown-length".
            val bodySize = if (contentLength != -1L) "$contentLength-byte" else "unknown-length"
            logger.logInfo(logTag, "<-- ${response.code()}${if (response.message().isEmpty()) "" else " ${response.message()}"} ${response.request().url()} (${tookMs}ms $bodySize body)")

            logResponseHeaders(response)

            val headers = response.headers()
            // Compressed bodies are skipped because the raw bytes would not decode as text; an
            // explicit "identity" encoding still counts as plain.
            if (!hasEncodedBody(headers)) {
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    logResponseBody(responseBody)
                } else {
                    logger.logInfo(logTag, "<-- END HTTP (body omitted)")
                }
            } else {
                logger.logInfo(logTag, "<-- END HTTP (encoded body omitted)")
            }
        }
    }

    private fun logResponseBody(responseBody: ResponseBody) {
        val contentLength = responseBody.contentLength()
        val source = responseBody.source()
        // Asking for Long.MAX_VALUE bytes buffers the whole body in memory before it is inspected.
        source.request(Long.MAX_VALUE) // request the entire body.
        val buffer = source.buffer()

        var charset = this.charset
        val contentType = responseBody.contentType()
        if (contentType != null) {
            // The charset from Content-Type is used when one is given, otherwise the UTF-8
            // default.
            charset = contentType.charset(charset)
        }

        if (!isPlainText(buffer)) {
            logger.logInfo(logTag, "")
            logger.logInfo(logTag, "<-- END HTTP (binary ${buffer.size()}-byte body omitted)")
            return
        }

        // A declared length of zero prints no text, but the closing size line is still logged.
        if (contentLength != 0L) {
            logger.logInfo(logTag, "")
            // Reading from a clone leaves the source buffer full, so whoever consumes the response
            // later still gets the whole body.
            logger.logInfo(logTag, buffer.clone().readString(charset!!))
        }

        logger.logInfo(logTag, "<-- END HTTP (${buffer.size()}-byte body)")
    }

    private fun isSensitiveHeader(name: String): Boolean {
        return authorizationHeader.equals(name, ignoreCase = true)
                || setCookieHeader.equals(name, ignoreCase = true)
                || cookieHeader.equals(name, ignoreCase = true)
    }

    private fun hasEncodedBody(headers: Headers): Boolean {
        val contentEncoding = headers["Content-Encoding"]
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
    }

    private fun isPlainText(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            // At most the first 64 bytes are copied, so only a short prefix is tested rather than
            // the whole body.
            val byteCount = if (buffer.size() < 64) buffer.size() else 64L
            buffer.copyTo(prefix, 0, byteCount)
            // Up to 16 code points are checked. Tab or newline pass because they count as
            // whitespace, while a NUL code point makes the body count as binary.
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            return false // Truncated UTF-8 sequence.
        }
    }
}

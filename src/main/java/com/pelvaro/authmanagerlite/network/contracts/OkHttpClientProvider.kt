/*
 * Lets internal network code obtain an OkHttpClient without knowing how it is built.
 */
package com.pelvaro.authmanagerlite.network.contracts

import okhttp3.OkHttpClient

internal interface OkHttpClientProvider {
  val okHttpClient: OkHttpClient
}

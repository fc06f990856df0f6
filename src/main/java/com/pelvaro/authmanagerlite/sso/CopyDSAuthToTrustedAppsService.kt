/*
 * TokenPostService configuration that inserts token rows built by postTokenUtils.toTokenRowValues
 * at the relative path v1/token. An insert has no selection, so getSelection throws.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

internal class CopyDSAuthToTrustedAppsService : TokenPostService() {
  override val logTag: String = "DSAuthService"
  override val operation: PostOperation
    get() = PostOperation.INSERT
  override val contentUri: String
    get() = "v1/token"

  override fun toContentValues(data: Array<String>?): ContentValues? {
    return postTokenUtils.toTokenRowValues(data)
  }

  override fun getSelection(): String {
    throw UnsupportedOperationException("selection not supported.")
  }
}

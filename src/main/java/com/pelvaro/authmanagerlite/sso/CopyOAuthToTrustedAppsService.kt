/*
 * TokenPostService configuration that inserts rows from postTokenUtils.toActiveUserValues at the
 * relative path v1/oidc. An insert uses no selection, so getSelection throws.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

internal class CopyOAuthToTrustedAppsService : TokenPostService() {
  override val logTag: String = "OAuthService"
  override val operation: PostOperation
    get() = PostOperation.INSERT
  override val contentUri: String
    get() = "v1/oidc"

  override fun toContentValues(data: Array<String>?): ContentValues? {
    return postTokenUtils.toActiveUserValues(data)
  }

  override fun getSelection(): String {
    throw UnsupportedOperationException("selection not supported.")
  }
}

/*
 * TokenPostService configuration that inserts rows from postTokenUtils.toUserDisplayValues at the
 * relative path v1/userdetail. An insert has no selection, so getSelection throws.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

internal class CopyUserInfoToTrustedAppsService : TokenPostService() {
  override val logTag: String = "UserInfoService"
  override val operation: PostOperation
    get() = PostOperation.INSERT
  override val contentUri: String
    get() = "v1/userdetail"

  override fun toContentValues(data: Array<String>?): ContentValues? {
    return postTokenUtils.toUserDisplayValues(data)
  }

  override fun getSelection(): String {
    throw UnsupportedOperationException("selection not supported.")
  }
}

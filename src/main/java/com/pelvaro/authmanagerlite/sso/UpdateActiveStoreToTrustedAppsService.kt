/*
 * TokenPostService configuration that updates rows at v1/userdetail/updateActiveStore with values
 * from postTokenUtils.toActiveStoreValues, matching the rows by storeUrl.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

internal class UpdateActiveStoreToTrustedAppsService: TokenPostService() {

  override val logTag: String = "UpdateActiveStoreService"
  override val operation: PostOperation
    get() = PostOperation.UPDATE
  override val contentUri: String
    get() = "v1/userdetail/updateActiveStore"

  override fun toContentValues(data :Array<String>?) : ContentValues? {
    return postTokenUtils.toActiveStoreValues(data)
  }

  override fun getSelection() : String {
    // The selection has one ? placeholder, so exactly one selection argument must go with it.
    return "storeUrl =?"
  }
}

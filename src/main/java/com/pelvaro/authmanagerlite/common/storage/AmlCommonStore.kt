/*
 * An empty CommonStore implementation with no members or state.
 */
package com.pelvaro.authmanagerlite.common.storage

import com.pelvaro.authmanagerlite.common.contracts.CommonStore

class AmlCommonStore : CommonStore

/*
 * Supplies Gson to Koin definitions. Each invoke ignores the scope and parameters and returns a
 * new default Gson, so no configuration is shared.
 */
package com.pelvaro.authmanagerlite

import com.google.gson.Gson
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class GsonFactory private constructor(): Function2<Scope, DefinitionParameters, Gson> {
    /** @suppress */
    companion object {
        @JvmField
        val instance = GsonFactory()
    }

    /** @suppress */
    override fun invoke(receiver: Scope, it: DefinitionParameters): Gson =
        Gson()
}

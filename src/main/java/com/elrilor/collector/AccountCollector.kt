package com.elrilor.collector

import android.accounts.AccountManager
import android.content.Context
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

/**
 * Gathers non-sensitive accounts metadata
 * from Android's [AccountManager].
 *
 * ### Privacy
 * Never collects email addresses, display names, tokens, or
 * any user-identifying account data. Only high-level
 * metadata (account counts by type, provider presence) is
 * reported.
 */
class AccountCollector(private val context: Context) {

    /**
     * One FieldResult is returned per field. A failed block adds a single entry with a null value
     * in place of the fields it would have added.
     */
    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()
        try {
            val am = AccountManager.get(context)
            try {
                val allAccounts = am.accounts
                // Only types are read and counted. For example, two "com.google" accounts and one
                // other account give {"com.google": 2, other: 1}.
                val byType = allAccounts.groupBy { it.type }
                    .mapValues { it.value.size }
                addResult(results, "account_types", byType,
                    "AccountManager.getAccounts() [types only, no emails]")
                addResult(results, "account_total_count", allAccounts.size,
                    "AccountManager.getAccounts().size")
                // This is derived from byType, so an empty account list gives false.
                val hasGoogle = byType.containsKey("com.google")
                addResult(results, "account_has_google", hasGoogle,
                    "AccountManager [type=com.google]")
            } catch (e: SecurityException) {
                // Only SecurityException is handled here. Any other exception escapes to the outer
                // catch, which skips the authenticator block as well.
                results.add(FieldResult("accounts", null,
                    FieldStatus.PERMISSION_DENIED,
                    "AccountManager.getAccounts()",
                    "Requires GET_ACCOUNTS permission"))
            }
            try {
                val authTypes = am.authenticatorTypes
                val typeList = authTypes.map { mapOf(
                    "type" to it.type,
                    "label" to it.labelId) }
                addResult(results, "account_authenticator_types",
                    typeList, "AccountManager.getAuthenticatorTypes()")
                addResult(results, "account_authenticator_count",
                    typeList.size,
                    "AccountManager.getAuthenticatorTypes().size")
            } catch (e: Exception) {
                results.add(FieldResult("account_authenticators",
                    null, FieldStatus.ERROR,
                    "AccountManager.getAuthenticatorTypes()",
                    e.message ?: ""))
            }
        } catch (e: Exception) {
            results.add(FieldResult("accounts", null,
                FieldStatus.ERROR, "AccountManager", e.message ?: ""))
        }
        return results
    }

    private fun addResult(
        list: MutableList<FieldResult>,
        key: String, value: Any?, source: String,
        notes: String = ""
    ) {
        // Status depends only on whether the value is null; the values passed in this class are
        // never null, so they are reported as OK.
        list.add(FieldResult(key, value,
            if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE,
            source, notes))
    }
}

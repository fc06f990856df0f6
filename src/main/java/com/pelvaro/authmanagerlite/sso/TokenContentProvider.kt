/*
 * Stores authentication data for this app and other accepted apps in a local SQLite database and
 * serves it through a ContentProvider. The database has five tables: primary and secondary tokens,
 * OIDC data, user/store records, auth-domain records and URL challenges. Every ctx_ entry point
 * first passes the caller's package name and URI to TrustedAppVerifier, falling back to the
 * calling UID's name, and then routes the URI through the shared companion UriMatcher to one
 * table. Token and OIDC inserts find or create the matching UserDomainData row, record the store
 * in UserInfoData and encrypt the "data" column; token queries decrypt that column into a one-row
 * MatrixCursor. ctx_onCreate must start Koin, register the URIs and load the dependencies before
 * any request arrives, and the database itself opens lazily on first use.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.Binder

import citrix.android.content.pm.PackageManager

import draleVel.android.content.ContentProvider
import draleVel.android.database.sqlite.SQLiteOpenHelper

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.AMLKoinProvider
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.Placeholders
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.crypto.CryptoProvider

import org.koin.core.qualifier.named

class TokenContentProvider : ContentProvider(), AMLKoinComponent {

    /**
     * Set in initDependencies and initDBUtils from Koin; any request handled before ctx_onCreate
     * finishes would hit an uninitialized lateinit.
     */
    private lateinit var logger: Logger2
    private lateinit var cryptoProvider: CryptoProvider
    private lateinit var trustedAppsProvider: TrustedAppVerifier
    /**
     * Used only to build the "?" list for IN clauses over user-auth ids.
     */
    private lateinit var tokenProviderUtils: Placeholders
    /**
     * Supplies the normalized database file name and the package name that the provider authority
     * is built from.
     */
    private lateinit var dbUtils: DbUtils

    /**
     * Kept so the helper outlives the open database; it is assigned in the same step that opens
     * database.
     */
    private var tokenDbHelper: TokenDBHelper? = null
    /**
     * Opened once by getDatabase and reused by every request and helper method.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Columns of UserInfoData, which holds one row per user-auth id and store URL; USER_AUTH_ID
     * refers to UserDomainData._id.
     */
    internal object UserInfoColumn {
        const val ID = "_id"
        const val STORE_URL = "storeUrl"
        const val DISPLAY_NAME = "displayName"
        const val IS_ACTIVE_USER = "isActiveUser"
        const val IS_ACTIVE_STORE = "isActiveStore"
        const val USER_AUTH_ID = "userAuthId"
        const val EXTRA1 = "extra1"
        const val EXTRA2 = "extra2"
        const val EXTRA3 = "extra3"
    }

    /**
     * Columns of UserDomainData; USER_INFO holds the user id under the column name "userId", and
     * ID is the key that every other table points to.
     */
    internal object UserAuthDomainColumn {
        const val ID = "_id"
        const val AUTH_DOMAIN_URL = "authDomain"
        const val USER_INFO = "userId"
    }

    /**
     * Columns of AmlData; TOKEN ("data") is stored encrypted and TOKEN_TYPE holds
     * TOKEN_TYPE_PRIMARY or TOKEN_TYPE_SECONDARY.
     */
    internal object TokensColumn {
        const val ID = "_id"
        const val USER_AUTH_ID = "userAuthId"
        const val REALM = "realm"
        const val SERVICE_HINT_URL = "service"
        const val CHALLENGE = "challenge"
        const val TOKEN = "data"
        const val TOKEN_TYPE = "tokenType"
        const val EXTRA1 = "extra1"
        const val EXTRA2 = "extra2"
        const val EXTRA3 = "extra3"
    }

    /**
     * Columns of OidcData; OIDC_DATA shares the name "data" with TokensColumn.TOKEN, and both are
     * treated as encrypted columns.
     */
    internal object OIDCTokenColumn {
        const val ID = "_id"
        const val OIDC_CLIENT_ID = "clientId"
        const val OIDC_SCOPE = "scope"
        const val USER_AUTH_ID = "userAuthId"
        const val OIDC_DATA = "data"
        const val EXTRA1 = "extra1"
        const val EXTRA2 = "extra2"
    }

    internal object UrlChallengeColumn {
        const val ID = "_id"
        const val SERVICE_URL = "serviceUrl"
        const val CHALLENGE = "challenge"
    }

    companion object {
        private const val TOKEN_AUTHORITY_FORMAT = "%s.tokenprovider"
        private const val TOKEN_URI_FORMAT = "content://%s/v1/token"
        private const val OIDC_URI_FORMAT = "content://%s/v1/oidc"
        private const val LOGOUT_URI_FORMAT = "content://%s/v1/logout"
        private const val USER_ACCOUNT_FORMAT = "content://%s/v1/userdetail"
        private const val USER_INFO_GET_ACTIVE_USER_FORMAT =
            "content://%s/v1/userdetail/activeUser"
        private const val USER_INFO_GET_ACTIVE_STORE_FORMAT =
            "content://%s/v1/userdetail/activeStore"
        private const val USER_INFO_UPDATE_ACTIVE_STORE_FORMAT =
            "content://%s/v1/userdetail/updateActiveStore"
        private const val USER_AUTH_DOMAIN_FORMAT =
            "content://%s/v1/userauthdomain"
        private const val USER_AUTH_DOMAIN_NO_USER_FORMAT =
            "content://%s/v1/userauthdomain/nouserinfo"
        private const val USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_FORMAT =
            "content://%s/v1/userauthdomain/updatedomain"
        private const val USER_AUTH_DOMAIN_UPDATE_USER_ID_FORMAT =
            "content://%s/v1/userauthdomain/updateuserid"
        private const val URL_CHALLENGE_URI_FORMAT =
                "content://%s/v1/urlChallenge"
        private const val AUTH_DOMAIN_CHANGED_URI_FORMAT =
                "content://%s/v1/authDomainChanged"
        private const val CLEAN_DATABASE_URI_FORMAT =
                "content://%s/v1/cleanDatabase"

        private const val SSO_TOKENS_URI_FORMAT =
            "content://%s/v1/ssoTokens"
        /**
         * Codes returned by uriMatcher.match; each request method branches on them.
         */
        private const val TOKEN_TYPE = 1
        private const val OIDC_TYPE = 2
        private const val LOGOUT_TYPE = 3
        private const val USER_INFO_TYPE = 4
        private const val USER_AUTH_DOMAIN_TYPE = 5
        private const val USER_AUTH_DOMAIN_NO_USER_TYPE = 6
        private const val USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_TYPE = 7
        private const val USER_AUTH_DOMAIN_UPDATE_USER_ID_TYPE = 8
        private const val USER_INFO_GET_ACTIVE_USER_TYPE = 9
        private const val USER_INFO_GET_ACTIVE_STORE_TYPE = 10
        private const val USER_INFO_UPDATE_ACTIVE_STORE_TYPE = 11
        private const val URL_CHALLENGE_TYPE = 12
        private const val AUTH_DOMAIN_CHANGED_TYPE = 13
        private const val CLEAN_DATABASE_TYPE = 14
        private const val SSO_TOKENS_TYPE = 15

        /**
         * Same value as UriMatcher.NO_MATCH (-1), the root code of uriMatcher, so unregistered
         * URIs compare equal to it.
         */
        private const val NO_MATCH = -1
        private const val CONTENT_PROVIDER_PREFIX = "content://%s/"
        private const val V1_PATH_PREFIX = "v1"
        /**
         * A ContentValues key, not a column: ctx_insert reads it to rename an existing auth-domain
         * row and removes it before writing.
         */
        const val OLD_AUTH_DOMAIN = "oldAuthDomain"
        /**
         * Keys callers put in insert values; they resolve to the column names "authDomain",
         * "userAuthId" and "storeUrl".
         */
        const val AUTH_DOMAIN = UserAuthDomainColumn.AUTH_DOMAIN_URL
        const val USER_AUTH_INFO = UserInfoColumn.USER_AUTH_ID
        const val STORE_URL_VALUE = UserInfoColumn.STORE_URL

        /**
         * Flags are stored as TEXT "1"/"0", so selections must compare against these strings.
         */
        const val ACTIVE_USER = "1"
        const val INACTIVE_USER = "0"
        const val ACTIVE_STORE = "1"
        const val INACTIVE_STORE = "0"

        /**
         * Only rows with the primary value are returned by GET_SSO_TOKENS, whose filter is
         * tokenType = 0.
         */
        const val TOKEN_TYPE_PRIMARY = "0"
        const val TOKEN_TYPE_SECONDARY = "1"

        /**
         * Paths relative to AUTHORITY that initUris registers; each must match its *_FORMAT string
         * so that the built URI and the matcher entry agree.
         */
        const val USER_AUTH_DOMAIN_PATH = "v1/userauthdomain"
        const val USER_AUTH_DOMAIN_NO_USER_PATH = "v1/userauthdomain/nouserinfo"
        const val TOKEN_PATH = "v1/token"
        const val OIDC_PATH = "v1/oidc"
        const val LOGOUT_PATH = "v1/logout"
        const val UPDATE_AUTH_DOMAIN_PATH = "v1/userauthdomain/updatedomain"
        const val UPDATE_USER_PATH = "v1/userauthdomain/updateuserid"
        const val USER_PATH = "v1/userdetail"
        const val USER_INFO_GET_ACTIVE_USER_PATH = "v1/userdetail/activeUser"
        const val USER_INFO_GET_ACTIVE_STORE_PATH = "v1/userdetail/activeStore"
        const val USER_INFO_UPDATE_ACTIVE_STORE_PATH = "v1/userdetail/updateActiveStore"
        const val URL_CHALLENGE_PATH = "v1/urlChallenge"
        const val AUTH_DOMAIN_CHANGED_PATH = "v1/authDomainChanged"
        const val CLEAN_DATABASE_PATH = "v1/cleanDatabase"
        const val SSO_TOKENS_PATH = "v1/ssoTokens"

        const val TOKEN_TABLE = "AmlData"
        const val OIDC_TABLE = "OidcData"
        const val USER_INFO_TABLE = "UserInfoData"
        const val USER_AUTH_DOMAIN_TABLE = "UserDomainData"
        const val URL_CHALLENGE_TABLE = "UrlChallengeData"

        const val CREATE_DSAUTH_TOKEN_TABLE = " CREATE TABLE $TOKEN_TABLE (" +
                "${TokensColumn.ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "${TokensColumn.REALM} TEXT, " +
                "${TokensColumn.USER_AUTH_ID} TEXT, " +
                "${TokensColumn.SERVICE_HINT_URL} TEXT, " +
                "${TokensColumn.CHALLENGE} TEXT, " +
                "${TokensColumn.TOKEN} TEXT, " +
                "${TokensColumn.TOKEN_TYPE} TEXT, " +
                "${TokensColumn.EXTRA1} TEXT, " +
                "${TokensColumn.EXTRA2} TEXT, " +
                "${TokensColumn.EXTRA3} TEXT, " +
                "UNIQUE(${TokensColumn.REALM},${TokensColumn.USER_AUTH_ID},${TokensColumn.SERVICE_HINT_URL}) " +
                "ON CONFLICT REPLACE, " +
                "FOREIGN KEY (${TokensColumn.USER_AUTH_ID}) " +
                " REFERENCES $USER_AUTH_DOMAIN_TABLE(${UserAuthDomainColumn.ID}) " +
                "ON DELETE CASCADE );"

        /**
         * One OIDC row per client id, scope and user-auth id; a repeat insert replaces it, and
         * deleting the parent auth-domain row cascades here.
         */
        const val CREATE_OIDC_TOKEN_TABLE =
                " CREATE TABLE $OIDC_TABLE (" +
                "${OIDCTokenColumn.ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "${OIDCTokenColumn.OIDC_CLIENT_ID} TEXT, " +
                "${OIDCTokenColumn.OIDC_SCOPE} TEXT, " +
                "${OIDCTokenColumn.USER_AUTH_ID} TEXT, " +
                "${OIDCTokenColumn.OIDC_DATA} TEXT, " +
                "${OIDCTokenColumn.EXTRA1} TEXT, " +
                "${OIDCTokenColumn.EXTRA2} TEXT, " +
                "UNIQUE(${OIDCTokenColumn.OIDC_CLIENT_ID}, ${OIDCTokenColumn.OIDC_SCOPE}," +
                "${OIDCTokenColumn.USER_AUTH_ID}) ON CONFLICT REPLACE, " +
                "FOREIGN KEY(${OIDCTokenColumn.USER_AUTH_ID}) " +
                " REFERENCES $USER_AUTH_DOMAIN_TABLE(${UserAuthDomainColumn.ID}) " +
                "ON DELETE CASCADE );"

        /**
         * One row per user-auth id and store URL; re-inserting replaces the whole row, so the
         * active flags take whatever values the new insert carries.
         */
        const val CREATE_USER_INFO_TABLE =
                " CREATE TABLE $USER_INFO_TABLE (" +
                "${UserInfoColumn.ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "${UserInfoColumn.STORE_URL} TEXT, " +
                "${UserInfoColumn.DISPLAY_NAME} TEXT, " +
                "${UserInfoColumn.USER_AUTH_ID} TEXT, " +
                "${UserInfoColumn.IS_ACTIVE_USER} TEXT, " +
                "${UserInfoColumn.IS_ACTIVE_STORE} TEXT, " +
                "${UserInfoColumn.EXTRA1} TEXT, " +
                "${UserInfoColumn.EXTRA2} TEXT, " +
                "${UserInfoColumn.EXTRA3} TEXT, " +
                "UNIQUE(${UserInfoColumn.USER_AUTH_ID}, ${UserInfoColumn.STORE_URL}) " +
                "ON CONFLICT REPLACE, " +
                "FOREIGN KEY (${UserInfoColumn.USER_AUTH_ID}) " +
                " REFERENCES $USER_AUTH_DOMAIN_TABLE(${UserAuthDomainColumn.ID})" +
                " ON DELETE CASCADE ); "

        /**
         * The UNIQUE pair has no conflict clause, so a duplicate insert fails. For that reason
         * ctx_insert looks up an existing id with fetchUserAuthInfo before it inserts.
         */
        const val CREATE_USER_AUTH_INFO_TABLE =
                " CREATE TABLE $USER_AUTH_DOMAIN_TABLE (" +
                "${UserAuthDomainColumn.ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "${UserAuthDomainColumn.AUTH_DOMAIN_URL} TEXT, " +
                "${UserAuthDomainColumn.USER_INFO} TEXT, " +
                "UNIQUE(${UserAuthDomainColumn.AUTH_DOMAIN_URL}, " +
                "${UserAuthDomainColumn.USER_INFO}));"

        /**
         * One challenge per service URL; a new insert for the same URL replaces the old challenge.
         */
        const val CREATE_URL_CHALLENGE_TABLE =
                " CREATE TABLE $URL_CHALLENGE_TABLE (" +
                "${UrlChallengeColumn.ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "${UrlChallengeColumn.SERVICE_URL} TEXT, " +
                "${UrlChallengeColumn.CHALLENGE} TEXT, " +
                "UNIQUE(${UrlChallengeColumn.SERVICE_URL}) " +
                "ON CONFLICT REPLACE);"
        /**
         * Joins every auth-domain row to its primary tokens and its user-info rows, with OIDC
         * columns left null where none exist. The single "?" is the store URL, so selectionArgs
         * must hold exactly that value. The column order matches SSO_TOKENS_QUERY_PROJECTION,
         * which the decrypting copy reads by index.
         */
        const val GET_SSO_TOKENS =
            " Select $USER_AUTH_DOMAIN_TABLE.${UserAuthDomainColumn.AUTH_DOMAIN_URL}, " +
            "$USER_AUTH_DOMAIN_TABLE.${UserAuthDomainColumn.USER_INFO}, " +
            "$USER_INFO_TABLE.${UserInfoColumn.STORE_URL}, " +
            "$USER_INFO_TABLE.${UserInfoColumn.DISPLAY_NAME}, " +
            "$TOKEN_TABLE.${TokensColumn.REALM}, " +
            "$TOKEN_TABLE.${TokensColumn.SERVICE_HINT_URL}, " +
            "$TOKEN_TABLE.${TokensColumn.CHALLENGE}, " +
            "$TOKEN_TABLE.${TokensColumn.TOKEN}, " +
            "$OIDC_TABLE.${OIDCTokenColumn.OIDC_CLIENT_ID}, " +
            "$OIDC_TABLE.${OIDCTokenColumn.OIDC_SCOPE}, " +
            "$OIDC_TABLE.${OIDCTokenColumn.OIDC_DATA} " +
            "FROM $USER_AUTH_DOMAIN_TABLE " +
            "INNER JOIN $TOKEN_TABLE ON " +
            "$USER_AUTH_DOMAIN_TABLE.${UserAuthDomainColumn.ID} = $TOKEN_TABLE.${TokensColumn.USER_AUTH_ID} " +
            "INNER JOIN $USER_INFO_TABLE ON " +
            "$USER_AUTH_DOMAIN_TABLE.${UserAuthDomainColumn.ID} = $USER_INFO_TABLE.${UserInfoColumn.USER_AUTH_ID} " +
            "LEFT JOIN $OIDC_TABLE ON " +
            "$USER_AUTH_DOMAIN_TABLE.${UserAuthDomainColumn.ID} = $OIDC_TABLE.${OIDCTokenColumn.USER_AUTH_ID} " +
            "WHERE $TOKEN_TABLE.${TokensColumn.TOKEN_TYPE} = 0 AND $USER_INFO_TABLE.${UserInfoColumn.STORE_URL} = ?"

        /**
         * The file name passes through dbUtils.normalizeDatabaseName before use. Version 2 is the
         * version whose upgrade step adds the URL challenge table.
         */
        const val DATABASE_NAME = "aml.db"
        const val DATABASE_VERSION = 2
        /**
         * Stands in as the user id when an insert gives none, so every auth-domain row has a
         * non-empty user id.
         */
        const val DUMMY_USER_ID = "dummyuserid"

        /**
         * Default projections; for tokens and OIDC the single column is the encrypted "data"
         * column, which ends up decrypted.
         */
        private val TOKEN_QUERY_PROJECTION = arrayOf(TokensColumn.TOKEN)
        private val OIDC_QUERY_PROJECTION = arrayOf(OIDCTokenColumn.OIDC_DATA)
        private val URL_CHALLENGE_QUERY_PROJECTION = arrayOf(UrlChallengeColumn.CHALLENGE)
        private val USER_INFO_QUERY_PROJECTION =
            arrayOf(UserInfoColumn.USER_AUTH_ID, UserInfoColumn.STORE_URL,
                UserInfoColumn.DISPLAY_NAME, UserInfoColumn.IS_ACTIVE_STORE,
                UserInfoColumn.IS_ACTIVE_USER, UserInfoColumn.ID)
        private val USER_INFO_STORE_URL_QUERY_PROJECTION =
            arrayOf(UserInfoColumn.STORE_URL)
        private val USER_AUTH_DOMAIN_QUERY_PROJECTION =
            arrayOf(UserAuthDomainColumn.ID,
                UserAuthDomainColumn.USER_INFO, UserAuthDomainColumn.AUTH_DOMAIN_URL)
        private val SSO_TOKENS_QUERY_PROJECTION =
            arrayOf(UserAuthDomainColumn.AUTH_DOMAIN_URL, UserAuthDomainColumn.USER_INFO, UserInfoColumn.STORE_URL,
                UserInfoColumn.DISPLAY_NAME, TokensColumn.REALM,
                TokensColumn.SERVICE_HINT_URL, TokensColumn.CHALLENGE, TokensColumn.TOKEN,
                OIDCTokenColumn.OIDC_CLIENT_ID, OIDCTokenColumn.OIDC_SCOPE, OIDCTokenColumn.OIDC_DATA)

        /**
         * Guards initUris so the URIs are built and the matcher entries are added only once per
         * process; it is set only after all of them succeed.
         */
        @Volatile
        var areUrisInitialized = false
        /**
         * Filled by initUris; reading any of these before it runs throws
         * UninitializedPropertyAccessException.
         */
        lateinit var AUTHORITY: String
        lateinit var TOKENS_URI: Uri
        lateinit var OIDC_URI: Uri
        lateinit var LOGOUT_URI: Uri
        lateinit var USER_INFO_URI: Uri
        lateinit var USER_INFO_GET_ACTIVE_USER_URI: Uri
        lateinit var USER_INFO_GET_ACTIVE_STORE_URI: Uri
        lateinit var USER_INFO_UPDATE_ACTIVE_STORE_URI: Uri
        lateinit var URL_CHALLENGE_URI: Uri
        lateinit var CLEAN_DATABASE_URI: Uri
        lateinit var SSO_TOKENS_URI: Uri
        lateinit var AUTH_DOMAIN_CHANGED_URI: Uri
        lateinit var USER_AUTH_DOMAIN_URI: Uri
        lateinit var USER_AUTH_DOMAIN_UPDATE_DOMAIN_URI: Uri
        lateinit var USER_AUTH_DOMAIN_UPDATE_USER_URI: Uri
        lateinit var USER_AUTH_DOMAIN_NO_USER_URI: Uri

        /**
         * Logs the current process name, then registers URIs using context.packageName. The
         * provider itself uses dbUtils.resolvePackageName instead. Requires AMLKoinProvider.koin
         * to be set already.
         */
        @Synchronized
        fun initUris(context: Context) {
            AMLKoinProvider.koin!!.get<Logger2>()
                .logInfo(
                    TAG,
                    "!@ initUris for process : ${ProcessNameHelper
                        .findCurrentProcessName(context.applicationContext)}"
                )
            initUris(context.packageName)
        }

        /**
         * Builds each public URI from the package name and registers its path with a match code.
         * Being synchronized on the companion stops two threads from adding entries twice. Once
         * the guard is set, later calls with a different package name change nothing.
         */
        @Synchronized
        fun initUris(packageName: String) {
            if (areUrisInitialized) {
                return
            }

            AUTHORITY = String.format(TOKEN_AUTHORITY_FORMAT, packageName)

            TOKENS_URI = Uri.parse(String.format(TOKEN_URI_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY, TOKEN_PATH, TOKEN_TYPE)

            OIDC_URI = Uri.parse(String.format(OIDC_URI_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY, OIDC_PATH, OIDC_TYPE)

            URL_CHALLENGE_URI = Uri.parse(String.format(URL_CHALLENGE_URI_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY, URL_CHALLENGE_PATH, URL_CHALLENGE_TYPE)

            LOGOUT_URI = Uri.parse(String.format(LOGOUT_URI_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY, LOGOUT_PATH, LOGOUT_TYPE)

            AUTH_DOMAIN_CHANGED_URI = Uri.parse(String.format(
                    AUTH_DOMAIN_CHANGED_URI_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY,
                    AUTH_DOMAIN_CHANGED_PATH, AUTH_DOMAIN_CHANGED_TYPE)

            CLEAN_DATABASE_URI = Uri.parse(String.format(
                    CLEAN_DATABASE_URI_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY,
                    CLEAN_DATABASE_PATH, CLEAN_DATABASE_TYPE)

            SSO_TOKENS_URI = Uri.parse(String.format(
                    SSO_TOKENS_URI_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY,
                SSO_TOKENS_PATH, SSO_TOKENS_TYPE)

            USER_INFO_URI = Uri.parse(String.format(USER_ACCOUNT_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY, USER_PATH, USER_INFO_TYPE)

            USER_AUTH_DOMAIN_URI = Uri.parse(String.format(USER_AUTH_DOMAIN_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY, USER_AUTH_DOMAIN_PATH, USER_AUTH_DOMAIN_TYPE)

            USER_AUTH_DOMAIN_UPDATE_DOMAIN_URI = Uri.parse(
                String.format(USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_FORMAT, AUTHORITY)
            )
            uriMatcher.addURI(
                AUTHORITY,
                UPDATE_AUTH_DOMAIN_PATH,
                USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_TYPE
            )
            USER_AUTH_DOMAIN_UPDATE_USER_URI = Uri.parse(
                String.format(USER_AUTH_DOMAIN_UPDATE_USER_ID_FORMAT, AUTHORITY)
            )
            uriMatcher.addURI(
                AUTHORITY,
                UPDATE_USER_PATH,
                USER_AUTH_DOMAIN_UPDATE_USER_ID_TYPE
            )
            USER_AUTH_DOMAIN_NO_USER_URI = Uri.parse(String.format(USER_AUTH_DOMAIN_NO_USER_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY, USER_AUTH_DOMAIN_NO_USER_PATH, USER_AUTH_DOMAIN_NO_USER_TYPE)

            USER_INFO_GET_ACTIVE_USER_URI = Uri.parse(String.format(USER_INFO_GET_ACTIVE_USER_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY, USER_INFO_GET_ACTIVE_USER_PATH, USER_INFO_GET_ACTIVE_USER_TYPE)

            USER_INFO_GET_ACTIVE_STORE_URI = Uri.parse(String.format(USER_INFO_GET_ACTIVE_STORE_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY, USER_INFO_GET_ACTIVE_STORE_PATH, USER_INFO_GET_ACTIVE_STORE_TYPE)

            USER_INFO_UPDATE_ACTIVE_STORE_URI = Uri.parse(String.format(USER_INFO_UPDATE_ACTIVE_STORE_FORMAT, AUTHORITY))
            uriMatcher.addURI(AUTHORITY, USER_INFO_UPDATE_ACTIVE_STORE_PATH, USER_INFO_UPDATE_ACTIVE_STORE_TYPE)
            // Set last, so if any step above throws, the next call runs the whole registration
            // again.
            areUrisInitialized = true
        }

        var TAG = "TokenContentProvider"
            private set
        /**
         * Shared by all provider instances and filled only through initUris; until then every URI
         * matches NO_MATCH.
         */
        private var uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
    }

    /**
     * Copies only the first row of cursor into a new one-row MatrixCursor and closes the source.
     * It reads values by position, so the projection order must equal the cursor's column order.
     * "data" columns are decrypted and nulls become "". For example, projection ["data"] with a
     * cipher row yields one row holding the plaintext. An empty cursor is returned unchanged and
     * stays open for the caller.
     */
    private fun getDecryptedDataInMatrixCursor(cursor: Cursor, columns: Array<String>?): Cursor {
        if (cursor.moveToFirst()) {
            val matrixCursor = MatrixCursor(columns)
            var row: Array<String> = arrayOf()

            columns?.let {
                for (i in it.indices) {
                    val column = it[i]
                    var cursorString = cursor.getString(i)
                    // Null values are not decrypted and pass on to become "", for example OIDC
                    // columns from the LEFT JOIN when a domain has no OIDC row.
                    if (column.isEncryptedColumn() && cursorString != null) {
                        cursorString = cryptoProvider.decrypt(cursorString)
                    }
                    if (cursorString == null) {
                        cursorString = ""
                    }
                    row += cursorString
                }
            } ?: run {
                // when all columns are selected, only the data column is expected to be encrypted
                val cipherToken = cursor.getString(0)
                row += cryptoProvider.decrypt(cipherToken)
            }

            matrixCursor.addRow(row)
            cursor.close()
            return matrixCursor
        }
        return cursor
    }

    /**
     * Resolves the target table, fills in a user-auth id from the auth domain if needed, writes
     * the user-info row and updates the active flags, strips keys that are not columns, encrypts
     * the data column, and inserts. It returns the URI with the new row id appended, or null for a
     * rejected caller, an unmatched URI, logout or an unsupported code.
     */
    override fun ctx_insert(uri: Uri, values: ContentValues?): Uri? {
        if (isCallerTrusted(uri)) {
            logger.logInfo(TAG, "!@ caller  trusted to insert...")
            var dataColumn: String?
            var tableName: String?
            var isUserAuthInfo = false
            var isUserInfo = false

            val db: SQLiteDatabase = getDatabase()
            if (uriMatcher.match(uri) != NO_MATCH) {
                when (uriMatcher.match(uri)) {
                    TOKEN_TYPE -> {
                        tableName = TOKEN_TABLE
                        dataColumn = TokensColumn.TOKEN
                        isUserAuthInfo = true
                        isUserInfo = true
                    }
                    LOGOUT_TYPE -> {
                        // DO Nothing.
                        return null
                    }
                    OIDC_TYPE -> {
                        tableName = OIDC_TABLE
                        dataColumn = OIDCTokenColumn.OIDC_DATA
                        isUserAuthInfo = true
                        isUserInfo = true
                    }
                    USER_INFO_TYPE -> {
                        tableName = USER_INFO_TABLE
                        dataColumn = null
                        isUserAuthInfo = true
                    }
                    USER_AUTH_DOMAIN_TYPE -> {
                        tableName = USER_AUTH_DOMAIN_TABLE
                        dataColumn = null
                    }
                    URL_CHALLENGE_TYPE -> {
                        tableName = URL_CHALLENGE_TABLE
                        dataColumn = null
                    }
                    else -> {
                        return null
                    }
                }
                // The user id comes from the "userId" key; if it is missing or empty it becomes
                // DUMMY_USER_ID, which keys the auth-domain lookups below.
                var userID = values?.getAsString(UserAuthDomainColumn.USER_INFO)
                if (userID.isNullOrEmpty()) {
                    userID = DUMMY_USER_ID
                }

                if (isUserAuthInfo) {
                    var authId: Int
                    val authDomain = values?.getAsString(UserInfoColumn.USER_AUTH_ID)
                    // The lookup runs only when the caller did not give userAuthId directly and
                    // did give a non-empty authDomain.
                    if (authDomain.isNullOrEmpty()) {
                        values?.getAsString(AUTH_DOMAIN)?.takeIf { it.isNotEmpty() }?.let { domain->
                            val userAuthDomainValues = ContentValues()
                            val oldAuthDomain = values.getAsString(OLD_AUTH_DOMAIN)
                            val authDomainValue = values.getAsString(AUTH_DOMAIN)
                            userAuthDomainValues.put(UserAuthDomainColumn.AUTH_DOMAIN_URL, authDomainValue)

                            // Renames instead of adding a row: the existing (user, old domain) row
                            // gets the new domain and keeps its id, so tokens pointing at it
                            // remain. For example, row 5 (user, "a") becomes (user, "b"). If no
                            // row exists for the old domain, authId stays NO_MATCH and a row is
                            // inserted below.
                            if (!oldAuthDomain.isNullOrEmpty()) {
                                authId = fetchUserAuthInfo(userID, oldAuthDomain)
                                if (authId != NO_MATCH) {
                                    db.update(
                                        USER_AUTH_DOMAIN_TABLE, userAuthDomainValues,
                                        "${UserAuthDomainColumn.ID} =?",
                                        arrayOf(authId.toString())
                                    )
                                }
                            } else {
                                authId = fetchUserAuthInfo(userID, domain)
                            }

                            // The target tables have no columns with these names, so the keys must
                            // not reach the final insert.
                            values.remove(AUTH_DOMAIN)
                            values.remove(UserAuthDomainColumn.USER_INFO)
                            values.remove(OLD_AUTH_DOMAIN)

                            // No existing row for this user and domain, so one is created and its
                            // new _id is used.
                            if (authId == NO_MATCH) {
                                userAuthDomainValues.put(UserAuthDomainColumn.USER_INFO, userID)
                                authId = db.insert(USER_AUTH_DOMAIN_TABLE, null, userAuthDomainValues).toInt()
                            }

                            values.put(UserInfoColumn.USER_AUTH_ID, authId)
                        }
                    }
                }

                // For token and OIDC inserts carrying a store URL, the UserInfoData row for
                // (userAuthId, storeUrl) is written or replaced. Then every row of this user is
                // marked active, and this store is marked active while all others are marked
                // inactive. For example, with stores X and Y, an insert for Y leaves Y rows at "1"
                // and X rows at "0".
                if (isUserInfo && !values?.getAsString(UserInfoColumn.STORE_URL).isNullOrEmpty()) {
                    val userDetailsValues = ContentValues()
                    val storeUrl = values?.getAsString(UserInfoColumn.STORE_URL)
                    val isActiveUser = values?.getAsString(UserInfoColumn.IS_ACTIVE_USER)
                    val isActiveStore = values?.getAsString(UserInfoColumn.IS_ACTIVE_STORE)
                    val userAuthInfo = values?.getAsString(UserInfoColumn.USER_AUTH_ID)
                    userDetailsValues.put(UserInfoColumn.STORE_URL, storeUrl)
                    userDetailsValues.put(UserInfoColumn.IS_ACTIVE_STORE, isActiveStore)
                    userDetailsValues.put(UserInfoColumn.IS_ACTIVE_USER, isActiveUser)
                    userDetailsValues.put(UserInfoColumn.USER_AUTH_ID, userAuthInfo)
                    db.insert(USER_INFO_TABLE, null, userDetailsValues)

                    values?.remove(UserInfoColumn.STORE_URL)
                    values?.remove(UserInfoColumn.IS_ACTIVE_USER)
                    values?.remove(UserInfoColumn.IS_ACTIVE_STORE)
                    // The two store updates touch disjoint rows (= versus !=), so their order does
                    // not change the result.
                    updateActiveUser(userID)
                    storeUrl?.let { updateActiveStore(it) }
                    storeUrl?.let { updateInActiveStore(it) }
                }
                else if (tableName != USER_INFO_TABLE) {
                    values?.remove(UserInfoColumn.STORE_URL)
                    values?.remove(UserInfoColumn.IS_ACTIVE_USER)
                    values?.remove(UserInfoColumn.IS_ACTIVE_STORE)
                }
                // Only token and OIDC inserts set dataColumn, so only their "data" value is
                // encrypted before it is stored.
                if (!dataColumn.isNullOrEmpty()) {
                    encryptColumnData(dataColumn, values)
                }
                // The new row id is appended to the request URI; for example, id 7 on the token
                // URI gives ".../v1/token/7".
                val insertResult = db.insert(tableName, null, values)
                return ContentUris.withAppendedId(uri, insertResult)
            } else {
                logger.logWarning(TAG, "!@ unexpected uri ${uriMatcher.match(uri)}...")
            }

        } else {
            logger.logWarning(TAG, "!@ caller not trusted to insert...")
        }
        return null
    }

    /**
     * Replaces the plain value in values with its encrypted form. The value must be present and be
     * a String, or the cast throws.
     */
    private fun encryptColumnData(columnName: String, values: ContentValues?) {
        val data = values?.get(columnName) as String
        values.put(columnName, cryptoProvider.encrypt(data))
    }

    /**
     * Returns, as strings for binding, the _id of every UserDomainData row whose user id equals
     * userID, one per auth domain; the list is empty when there are none.
     */
    private fun fetchAuthIdList(userID: String?): ArrayList<String> {
        val userAuthIdList = ArrayList<String>()
        val whereClauseArgs: Array<String?> = arrayOf(userID)
        val db = getDatabase()
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = USER_AUTH_DOMAIN_TABLE

        val queryCursor =  queryBuilder.query(
            db,
            arrayOf(UserAuthDomainColumn.ID),
            "${UserAuthDomainColumn.USER_INFO} =?",
            whereClauseArgs, null, null, null
        )

        queryCursor.use {
            while (queryCursor != null && queryCursor.moveToNext()) {
                val userAuthId = queryCursor.getInt(0)
                userAuthIdList.add(userAuthId.toString())
            }
        }
        return userAuthIdList
    }

    /**
     * Returns the _id of the auth-domain row for this domain and user, or NO_MATCH when there is
     * none. The UNIQUE pair allows at most one row, so only the first row is read.
     */
    private fun fetchUserAuthInfo(userID: String?, authDomain: String?): Int {
        val whereClauseArgs: Array<String?> = arrayOf(authDomain, userID)
        var userAuthId = NO_MATCH
        val db = getDatabase()
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = USER_AUTH_DOMAIN_TABLE

        val queryCursor = queryBuilder.query(
            db,
            arrayOf(UserAuthDomainColumn.ID),
            "${UserAuthDomainColumn.AUTH_DOMAIN_URL} =? AND ${UserAuthDomainColumn.USER_INFO} =?",
            whereClauseArgs, null, null, null
        )

        // use closes the cursor even if reading it throws.
        var cursor: Cursor? = queryCursor
        cursor.use {
            if (cursor != null && cursor.moveToFirst()) {
                userAuthId = cursor.getInt(0)
            }
        }
        return userAuthId
    }

    /**
     * Used only by onAppLoggedOut to name the caller. If getCallingPackage throws
     * SecurityException, the name is taken from the calling UID instead, and the result may be
     * null.
     */
    private fun getCallingPackageLocal(): String? {
        var callingPackage: String? = null
        try {
            callingPackage = getCallingPackage()
        } catch (e: SecurityException) {
            // fall back to the package name of the calling UID
            callingPackage = PackageManager.getNameForUid(
                citrix.android.content.Context.getPackageManager(getContext()), Binder.getCallingUid())
        }
        return callingPackage
    }

    /**
     * Double-checked lazy open: the first caller builds the helper and opens a writable database,
     * which runs onConfigure and onCreate/onUpgrade as needed; later calls return the cached
     * instance. It depends on dbUtils, so initDBUtils must have run first.
     */
    private fun getDatabase(): SQLiteDatabase {
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    database =
                        TokenDBHelper(
                            getContext(),
                            dbUtils.normalizeDatabaseName(DATABASE_NAME),
                            DATABASE_VERSION
                        ).also {
                            tokenDbHelper = it
                        }.writableDatabase
                }
            }
        }
        return database!!
    }

    /**
     * Sets dbUtils and registers the URIs under the resolved package name; the !! throws if no
     * package name resolves, which fails ctx_onCreate.
     */
    private fun initDBUtils() {
        dbUtils = getKoin().get(null, null)
        initUris(dbUtils.resolvePackageName(getContext())!!)
    }

    /**
     * Fills the lateinit collaborators; it must finish before any request, because every ctx_
     * method logs and checks the caller through them.
     */
    private fun initDependencies() {
        logger = getKoin().get<Logger2>(null, null)
        cryptoProvider = getKoin().get<CryptoProvider>()
        trustedAppsProvider = getKoin().get<TrustedAppVerifier>(null, null)
        tokenProviderUtils = getKoin().get<Placeholders>()
    }

    /**
     * The allow/deny decision belongs wholly to trustedAppsProvider, given the URI and the
     * caller's package. If the package name cannot be read, the UID-based check decides instead.
     */
    private fun isCallerTrusted(uri: Uri): Boolean {
        try {
            val callingPackage = getCallingPackage()
            logger.logInfo(TAG, "!@ callingPackage isCallerTrusted $callingPackage")
            return trustedAppsProvider.isTrustedCaller(getContext(), uri, callingPackage)
        } catch (e: SecurityException) {
            logger.logWarning(TAG, "!@@ SecurityException in callingPackage... $e")
            return isCallerTrustedUsingUid(uri)
        }
    }

    /**
     * A second SecurityException here makes the request count as rejected, so the ctx_ method
     * returns its rejection value.
     */
    private fun isCallerTrustedUsingUid(uri: Uri): Boolean {
        try {
            val callingPackage = PackageManager.getNameForUid(
                citrix.android.content.Context.getPackageManager(getContext()), Binder.getCallingUid())
            logger.logInfo(TAG, "!@ callingPackage isCallerTrustedUsingUid $callingPackage")
            return trustedAppsProvider.isTrustedCaller(getContext(), uri, callingPackage)
        } catch (e: SecurityException) {
            logger.logWarning(TAG, "!@ SecurityException in callingPackage... $e")
            return false
        }
    }

    /**
     * Returns true for match codes whose tables hold no encrypted column; their cursors are
     * returned as queried. Token, OIDC and SSO-token results instead go through the decrypting
     * one-row copy.
     */
    private  fun isDecryptedData(id: Int): Boolean {
        return id == USER_INFO_TYPE || id == USER_AUTH_DOMAIN_TYPE
                || id == USER_AUTH_DOMAIN_NO_USER_TYPE
                || id == USER_INFO_GET_ACTIVE_STORE_TYPE || id == URL_CHALLENGE_TYPE
    }

    /**
     * Both constants are "data", so any projected column named "data" is decrypted; in the SSO
     * projection that is the token column and the OIDC data column.
     */
    private fun String.isEncryptedColumn(): Boolean {
        return when(this) {
            TokensColumn.TOKEN,
            OIDCTokenColumn.OIDC_DATA -> true
            else -> false
        }
    }

    /**
     * Used after a logout deletion. If the caller is not this app's own package, it waits 500 ms
     * on the calling thread and then passes the store URL to the client dependency registered as
     * "amlClientDependencyWrapper". Any exception, including a failed Koin lookup, is only logged,
     * so the delete result is still returned.
     */
    private fun onAppLoggedOut(storeUrl: String?) {
        try {
            val callingPackageName = getCallingPackageLocal()
            val isAmlClient = trustedAppsProvider.isOwnPackage(getContext(), callingPackageName)
            if (!isAmlClient) {

                // short delay before notifying the client dependency
                Thread.sleep(500L)
                val amlDepInstance = getKoin().get<IAMLClientDependency>(named("amlClientDependencyWrapper"), null)
                amlDepInstance.onLoggedOut(storeUrl)
            }
        } catch (e: Exception) {
            logger.logWarning(TAG, "!@ exception while calling onAppLoggedOut... $e")
        }
    }

    /**
     * Marks every UserInfoData row for this store URL active, whichever user it belongs to.
     */
    private fun updateActiveStore(storeUrl: String) {
        val userValues = ContentValues()
        userValues.put(UserInfoColumn.IS_ACTIVE_STORE, ACTIVE_STORE)
        val whereClauseArgs: Array<String?> = arrayOf(storeUrl)
        getDatabase().update(
            USER_INFO_TABLE, userValues, "${UserInfoColumn.STORE_URL} =?",
            whereClauseArgs
        )
    }

    /**
     * Marks active every user-info row that points at any auth-domain row of this user; rows of
     * other users are not touched. For example, ids 3 and 8 are bound to an IN clause built for
     * two placeholders.
     */
    private fun updateActiveUser(userID: String?) {
        val userAuthIdList = fetchAuthIdList(userID)
        if (userAuthIdList.size > 0) {
            val values = ContentValues()
            // Setting user as active user
            values.put(UserInfoColumn.IS_ACTIVE_USER, ACTIVE_USER)

            val whereClause = StringBuilder()
                .append(UserInfoColumn.USER_AUTH_ID)
                .append(" IN ( ")
                .append(tokenProviderUtils.buildPlaceholders(userAuthIdList.size))
                .append(" )")
                .toString()

            // Appending the list to an empty String array turns it into the Array<String> that
            // update needs for binding.
            val whereClauseArgs = emptyArray<String>()
            getDatabase().update(
                USER_INFO_TABLE, values, whereClause,
                whereClauseArgs + userAuthIdList
            )
        }
    }

    /**
     * Marks inactive every row whose store URL differs from storeUrl; this pairs with
     * updateActiveStore so that only one store stays active.
     */
    private fun updateInActiveStore(storeUrl: String) {
        val userValues = ContentValues()
        userValues.put(UserInfoColumn.IS_ACTIVE_STORE, INACTIVE_STORE)
        val whereClauseArgs: Array<String?> = arrayOf(storeUrl)
        getDatabase().update(
            USER_INFO_TABLE, userValues,
            "${UserInfoColumn.STORE_URL} !=?", whereClauseArgs
        )
    }

    /**
     * Returns the number of rows deleted, or 0 for a rejected caller or an unknown URI. Deleting
     * auth-domain rows also removes their tokens, OIDC and user-info rows through the foreign-key
     * cascade.
     */
    override fun ctx_delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        if (isCallerTrusted(uri)) {
            logger.logInfo(TAG, "!@ caller trusted to delete..")
            val result: Int
            val db = getDatabase()

            when (val match = uriMatcher.match(uri)) {
                TOKEN_TYPE -> {
                    result = db.delete(TOKEN_TABLE, selection, selectionArgs)
                }
                OIDC_TYPE -> {
                    result = db.delete(OIDC_TABLE, selection, selectionArgs)
                }
                AUTH_DOMAIN_CHANGED_TYPE -> {
                    // selectionArgs[0] is taken as the auth domain and the caller's selection is
                    // ignored; all of that domain's rows (with their cascaded data) and every URL
                    // challenge are removed.
                    result = db.delete(USER_AUTH_DOMAIN_TABLE, "${UserAuthDomainColumn.AUTH_DOMAIN_URL} =? ", arrayOf(selectionArgs?.get(0))) +
                            db.delete(URL_CHALLENGE_TABLE, null, null)
                }
                // selectionArgs[0] is taken as the store URL. The handler collects the auth-domain
                // ids of that store's user-info rows, clears all challenges, deletes those domain
                // rows (cascading to their tokens, OIDC and user-info rows) and then notifies the
                // client. With no matching rows, only the challenges are cleared and no
                // notification is sent.
                LOGOUT_TYPE -> {
                    val userAuthIdList = ArrayList<String>()

                    val queryBuilder = SQLiteQueryBuilder()
                    queryBuilder.tables = USER_INFO_TABLE

                    val queryCursor = queryBuilder.query(db, arrayOf(UserInfoColumn.USER_AUTH_ID),
                        "${UserInfoColumn.STORE_URL} =? ",
                        arrayOf(selectionArgs?.get(0)), null, null, null
                    )

                    queryCursor.use {
                        while (queryCursor != null && queryCursor.moveToNext()) {
                            val userAuthId = queryCursor.getInt(0)
                            userAuthIdList.add(userAuthId.toString())
                        }
                    }
                    result = db.delete(URL_CHALLENGE_TABLE, null, null)

                    if (userAuthIdList.size > 0) {
                        val result2 = db.delete(USER_AUTH_DOMAIN_TABLE, StringBuilder()
                            .append(UserAuthDomainColumn.ID)
                            .append(" IN (")
                            .append(tokenProviderUtils.buildPlaceholders(userAuthIdList.size))
                            .append(")").toString(),
                            emptyArray<String>() + userAuthIdList
                        )
                        // Notification happens only after the deletion, and only when some
                        // auth-domain rows were found for the store.
                        onAppLoggedOut(selectionArgs?.get(0))
                        return result + result2
                    }
                }
                USER_INFO_TYPE -> {
                    result = db.delete(USER_INFO_TABLE, selection, selectionArgs)
                }
                USER_AUTH_DOMAIN_TYPE -> {
                    result = db.delete(USER_AUTH_DOMAIN_TABLE, selection, selectionArgs)
                }
                URL_CHALLENGE_TYPE -> {
                    result = db.delete(URL_CHALLENGE_TABLE, selection, selectionArgs)
                }
                // Removing every auth-domain row cascades to all token, OIDC and user-info rows;
                // challenges have no foreign key, so they are deleted separately.
                CLEAN_DATABASE_TYPE -> {
                    return db.delete(USER_AUTH_DOMAIN_TABLE, null, null) +
                            db.delete(URL_CHALLENGE_TABLE, null, null)
                }
                else -> {
                    logger.logWarning(TAG, "!@ unexpected uri ${uriMatcher.match(uri)}" +
                            "  \n ${uri}...")
                    return 0
                }
            }
            return result
        } else {
            logger.logWarning(TAG, "!@ caller not trusted to delete...")
        }
        return 0
    }

    /**
     * The order matters: Koin must be up before initDBUtils and initDependencies pull from it, and
     * the logger exists only after initDependencies. The database is not opened here but on the
     * first request.
     */
    override fun ctx_onCreate(): Boolean {
        AMLKoinProvider.initKoinWithContext(getContext()!!.applicationContext)
        initDBUtils()
        initDependencies()
        logger.logInfo(
            TAG,
            "!@ provider oncreate for process : ${ProcessNameHelper
                .findCurrentProcessName(getContext()!!.applicationContext)}"
        )
        return false
    }

    /**
     * Picks the table and projection for the match code; a caller's projection is used only for
     * tokens and user info. SSO tokens run GET_SSO_TOKENS with selectionArgs and ignore selection,
     * projection and sortOrder. For token, OIDC and SSO codes the result is cut to its first row
     * with "data" columns decrypted.
     */
    override fun ctx_query(uri: Uri, projection: Array<String>?,
                           selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {

        if (isCallerTrusted(uri)) {
            logger.logInfo(TAG, "!@ caller trusted to query..")
            var cursor: Cursor
            var returnedProjection: Array<String>? = null
            val db = getDatabase()
            val queryBuilder = SQLiteQueryBuilder()
            var isRawQuery = false

            val match = uriMatcher.match(uri)
            if (match != NO_MATCH) {
                when (match) {
                    TOKEN_TYPE -> {
                        // A caller's token projection is decrypted by column name, so it must list
                        // columns in the order the query returns them.
                        if (projection != null) {
                            returnedProjection = projection
                        } else {
                            returnedProjection = TOKEN_QUERY_PROJECTION
                        }
                        queryBuilder.tables = TOKEN_TABLE
                    }
                    OIDC_TYPE -> {
                        returnedProjection = OIDC_QUERY_PROJECTION
                        queryBuilder.tables = OIDC_TABLE
                    }
                    LOGOUT_TYPE -> {
                        // DO Nothing.
                        return null
                    }
                    USER_INFO_TYPE -> {
                        if (projection != null) {
                            returnedProjection = projection
                        } else {
                            returnedProjection = USER_INFO_QUERY_PROJECTION
                        }
                        queryBuilder.tables = USER_INFO_TABLE
                    }
                    // Both codes share one query; the caller's selection decides which auth-domain
                    // rows are returned.
                    USER_AUTH_DOMAIN_NO_USER_TYPE,
                    USER_AUTH_DOMAIN_TYPE -> {
                        returnedProjection = USER_AUTH_DOMAIN_QUERY_PROJECTION
                        queryBuilder.tables = USER_AUTH_DOMAIN_TABLE
                    }
                    // Returns only store URLs; the caller's selection picks the rows, for example
                    // isActiveStore = ACTIVE_STORE.
                    USER_INFO_GET_ACTIVE_STORE_TYPE -> {
                        returnedProjection = USER_INFO_STORE_URL_QUERY_PROJECTION
                        queryBuilder.tables = USER_INFO_TABLE
                    }
                    URL_CHALLENGE_TYPE -> {
                        returnedProjection = URL_CHALLENGE_QUERY_PROJECTION
                        queryBuilder.tables = URL_CHALLENGE_TABLE
                    }
                    SSO_TOKENS_TYPE -> {
                        isRawQuery = true
                        returnedProjection = SSO_TOKENS_QUERY_PROJECTION
                    }
                    else -> {
                        return null
                    }
                }

                cursor = if (!isRawQuery) queryBuilder.query(
                    db, returnedProjection, selection, selectionArgs, null, null, sortOrder
                )
                else db.rawQuery(GET_SSO_TOKENS, selectionArgs)

                // Codes not listed in isDecryptedData return encrypted data, so their cursor is
                // replaced by the decrypted one-row copy.
                if (!isDecryptedData(match)) {
                    cursor = getDecryptedDataInMatrixCursor(cursor, returnedProjection)

                }
            } else {
                logger.logWarning(TAG, "!@ unexpected uri ${uriMatcher.match(uri)}...")
                return null
            }
            return cursor
        } else {
            logger.logWarning(TAG, "!@ caller not trusted to query...")
        }
        return null
    }

    /**
     * Accepts three match codes and throws UnsupportedOperationException for any other. Both
     * auth-domain codes update UserDomainData with the caller's selection, and the active-store
     * code updates UserInfoData. A rejected caller gets -1.
     */
    override fun ctx_update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        if (isCallerTrusted(uri)) {
            logger.logInfo(TAG, "!@ caller trusted to update..")
            val db = getDatabase()
            when (val match = uriMatcher.match(uri)) {
                USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_TYPE ->  {
                    // the user id is left unchanged when the auth domain is updated
                    values?.remove(UserAuthDomainColumn.USER_INFO)
                }
                USER_AUTH_DOMAIN_UPDATE_USER_ID_TYPE ->  {
                    // We do nothing
                }
                // selectionArgs[0] is taken as the store URL. Every other store is set inactive
                // first, and then the caller's values and selection are applied. For example, args
                // ["Y"] with isActiveStore "1" and a selection on storeUrl leave only Y active.
                USER_INFO_UPDATE_ACTIVE_STORE_TYPE -> {
                    val storeUrl = selectionArgs?.get(0)
                    if (!storeUrl.isNullOrEmpty()) {
                        updateInActiveStore(storeUrl)
                    }
                    return db.update(USER_INFO_TABLE, values, selection, selectionArgs)
                }
                else -> {
                    throw UnsupportedOperationException()
                }
            }
            // Both auth-domain codes end here; a changed _id or domain applies to dependent rows
            // only through their stored userAuthId values.
            return db.update(USER_AUTH_DOMAIN_TABLE, values, selection, selectionArgs)
        } else {
            logger.logWarning(TAG, "!@ caller not trusted to update...")
        }
        return -1
    }

    /**
     * Creates the schema and turns on foreign keys for every connection, which the cascading
     * deletes depend on.
     */
    class TokenDBHelper(context: Context?, name: String?, version: Int) : SQLiteOpenHelper(context, name, null, version) {

        private fun createTable(db: SQLiteDatabase, createTable: String) {
            db.execSQL(createTable)
        }

        /**
         * SQLite enforces foreign keys only when enabled per connection, so without this the ON
         * DELETE CASCADE clauses would do nothing.
         */
        public override fun onConfigure(db: SQLiteDatabase?) {
            super.onConfigure(db)
            db?.setForeignKeyConstraintsEnabled(true)
        }

        /**
         * SQLite resolves foreign-key parents when rows are written, not when tables are created,
         * so the child tables may be created before UserDomainData.
         */
        override fun onCreate(database: SQLiteDatabase) {
            createTable(database, CREATE_DSAUTH_TOKEN_TABLE)
            createTable(database, CREATE_OIDC_TOKEN_TABLE)
            createTable(database, CREATE_URL_CHALLENGE_TABLE)
            createTable(database, CREATE_USER_INFO_TABLE)
            createTable(database, CREATE_USER_AUTH_INFO_TABLE)
        }

        /**
         * The only step is from version 1 to 2, which adds the URL challenge table; the other
         * tables stay as they are.
         */
        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < newVersion && oldVersion < 2) {
                createTable(database, CREATE_URL_CHALLENGE_TABLE)
            }
        }
    }

    /**
     * Returns null for every URI.
     */
    override fun getType(uri: Uri): String? {
        return null
    }
}

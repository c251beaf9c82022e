/*
 * Uploads audio recordings to an ima knowledge base over its HTTP OpenAPI, and looks up, deletes
 * or renames entries already stored there. An upload runs three steps in a fixed order:
 * create_media returns a media id and storage credentials, the file bytes are PUT to object
 * storage (a ready signed URL, or a COS V5 request signed here), and add_knowledge links the
 * stored object into the knowledge base. Delete and rename first need a media_id, taken from the
 * caller or found by title through findMediaIdByTitle. They then try several endpoint names in
 * turn and return null on the first success or a message string otherwise. Every request goes
 * through one shared OkHttpClient and blocks the calling thread.
 */
package com.ixririo.imaquickrecord.ima

import android.util.Log
import com.ixririo.imaquickrecord.util.AudioRemux
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * clientId and apiKey go out as headers on every OpenAPI request but not on the storage PUTs, and
 * knowledgeBaseId is put into each request body that targets a knowledge base.
 */
class ImaUploader(
    private val clientId: String,
    private val apiKey: String,
    private val knowledgeBaseId: String,
    /** When given, the upload sends the copy that AudioRemux makes here. */
    private val cacheDir: File? = null,
) {

    /**
     * Built only by createMedia. startTime and expiredTime are read with optLong, so a missing
     * value becomes 0, which putCosV5 treats as absent. They are compared with the current epoch
     * seconds. token is sent as x-cos-security-token.
     */
    data class CosCredential(
        val token: String,
        val secretId: String,
        val secretKey: String,
        val startTime: Long,
        val expiredTime: Long,
        val appId: String,
        val bucketName: String,
        val region: String,
        val customDomain: String,
        val cosKey: String,
    )

    /**
     * cosUrl is null when neither create_media field holds a non-blank value, and uploadFile then
     * falls back to the signed V5 PUT.
     */
    data class CreateMediaResult(
        val mediaId: String,
        val credential: CosCredential,
        /** 直传 URL，优先于 cos_key + COS V5 */
        val cosUrl: String?,
    )

    /**
     * Every method of this class shares this one client. The longer read and write limits leave
     * room for whole audio files moving in a single PUT.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the remote media_id. It throws IllegalArgumentException for a missing or zero-length
     * file, and IllegalStateException or an I/O exception when any upload step fails.
     */
    fun uploadAudio(file: File): String {
        require(file.exists() && file.length() > 0) { "录音文件不存在或为空" }
        /**
         * Without a cacheDir the original file is sent unchanged. The remote title and file name
         * still come from file.name, so a remuxed copy is listed under the recording's own name.
         */
        val upload = cacheDir?.let { AudioRemux.remuxM4aForIma(file, it) } ?: file
        try {
            return uploadFile(upload, file.name)
        } finally {
            // Only the temporary copy is removed, on success or failure. The caller's recording is
            // never deleted here.
            if (upload != file) upload.delete()
        }
    }

    /**
     * The steps depend on each other: add_knowledge needs the media id and cos_key from
     * create_media, and it runs only after the PUT has stored the bytes. Any failed step throws,
     * so the later steps are skipped.
     */
    private fun uploadFile(file: File, fileName: String): String {
        // The size is taken from the file actually sent, which may be the remuxed copy, and the
        // same value goes to both create_media and add_knowledge.
        val fileSize = file.length()

        val created = createMedia(
            fileName = fileName,
            fileSize = fileSize,
            contentType = CONTENT_TYPE_M4A,
            fileExt = "m4a",
        )

        val cred = created.credential
        val uploadUrl = created.cosUrl
        // A usable direct URL always wins, and the credential is then used only for its cos_key in
        // add_knowledge.
        if (!uploadUrl.isNullOrBlank()) {
            putToUrl(uploadUrl, file, CONTENT_TYPE_M4A)
        } else {
            putCosV5(cred, file, CONTENT_TYPE_M4A)
        }

        addKnowledge(
            mediaId = created.mediaId,
            title = fileName,
            cosKey = cred.cosKey,
            fileSize = fileSize,
            fileName = fileName,
        )
        Log.i(TAG, "Upload complete media_id=${created.mediaId}")
        return created.mediaId
    }

    /**
     * Returns null when some endpoint reports success, otherwise a human-readable reason. It never
     * throws for network or JSON errors, because each attempt catches its own exception.
     */
    fun tryDeleteRemote(fileName: String, knownMediaId: String?): String? {
        // A blank known id counts as absent, which costs one or more extra lookup requests.
        val mediaId = knownMediaId?.takeIf { it.isNotBlank() } ?: findMediaIdByTitle(fileName)
        if (mediaId.isNullOrBlank()) {
            return "未找到云端 media_id（ima OpenAPI 无公开删除接口，且无法按文件名定位）"
        }
        // The names are tried in this order and the first success ends the loop, so at most four
        // requests are made.
        val candidates = listOf(
            "delete_knowledge",
            "del_knowledge",
            "remove_knowledge",
            "delete_media",
        )
        val errors = mutableListOf<String>()
        for (path in candidates) {
            try {
                val body = JSONObject()
                    .put("media_id", mediaId)
                    .put("knowledge_base_id", knowledgeBaseId)
                val req = Request.Builder()
                    .url("$BASE/$path")
                    .post(body.toString().toRequestBody(JSON))
                    .header("ima-openapi-clientid", clientId)
                    .header("ima-openapi-apikey", apiKey)
                    .header("Content-Type", "application/json")
                    .build()
                // use closes the response. The return inside the lambda leaves tryDeleteRemote
                // itself, because use is inline.
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    val root = runCatching { JSONObject(text) }.getOrNull()
                    // Prefers "code", then "retcode", then -1. For example, {"retcode":0} gives 0,
                    // while a non-JSON body leaves root null and gives -1. Success needs both HTTP
                    // 2xx and code 0.
                    val code = root?.optInt("code", root.optInt("retcode", -1)) ?: -1
                    if (resp.isSuccessful && code == 0) {
                        Log.i(TAG, "Remote delete ok via $path media_id=$mediaId")
                        return null
                    }
                    // Prefers msg, then errmsg, and for a body that did not parse it falls back to
                    // the first 80 characters of the raw text.
                    val msg = root?.optString("msg", null) ?: root?.optString("errmsg", null) ?: text.take(80)
                    errors.add("$path HTTP ${resp.code} code=$code $msg")
                }
            } catch (e: Exception) {
                // A failure on one endpoint is recorded and the loop moves on to the next name.
                errors.add("$path: ${e.message}")
            }
        }
        val tried = candidates.joinToString("/")
        // Only the first collected error is quoted, though all the candidate names are listed.
        return "ima OpenAPI 无可用删除接口（已试 $tried）。详情：${errors.firstOrNull() ?: "unknown"}"
    }

    /**
     * Same contract as tryDeleteRemote: null means renamed, a string explains the failure.
     */
    fun tryRenameRemote(fileName: String, newTitle: String, knownMediaId: String?): String? {
        val mediaId = knownMediaId?.takeIf { it.isNotBlank() } ?: findMediaIdByTitle(fileName)
        if (mediaId.isNullOrBlank()) {
            return "未找到云端 media_id，无法同步改名"
        }
        val paths = listOf("rename_knowledge", "update_knowledge", "rename_media")
        // Each path is tried with all three field spellings for the new title, so up to 3 × 3 = 9
        // requests are made before giving up.
        val bodies = listOf(
            JSONObject()
                .put("media_id", mediaId)
                .put("title", newTitle)
                .put("knowledge_base_id", knowledgeBaseId),
            JSONObject()
                .put("media_id", mediaId)
                .put("new_title", newTitle)
                .put("knowledge_base_id", knowledgeBaseId),
            JSONObject()
                .put("media_id", mediaId)
                .put("name", newTitle)
                .put("knowledge_base_id", knowledgeBaseId),
        )
        val errors = mutableListOf<String>()
        for (path in paths) {
            for (body in bodies) {
                try {
                    val req = Request.Builder()
                        .url("$BASE/$path")
                        .post(body.toString().toRequestBody(JSON))
                        .header("ima-openapi-clientid", clientId)
                        .header("ima-openapi-apikey", apiKey)
                        .header("Content-Type", "application/json")
                        .build()
                    http.newCall(req).execute().use { resp ->
                        val text = resp.body?.string().orEmpty()
                        val root = runCatching { JSONObject(text) }.getOrNull()
                        val code = root?.optInt("code", root.optInt("retcode", -1)) ?: -1
                        if (resp.isSuccessful && code == 0) {
                            Log.i(TAG, "Remote rename ok via $path media_id=$mediaId")
                            return null
                        }
                        // Raw-text fallback is cut to 100 characters here, against 80 in the
                        // delete path.
                        val msg = root?.optString("msg", null) ?: root?.optString("errmsg", null) ?: text.take(100)
                        errors.add("$path HTTP ${resp.code} code=$code $msg")
                    }
                } catch (e: Exception) {
                    errors.add("$path: ${e.message}")
                }
            }
        }
        // Reached only after all nine attempts failed.
        return "ima 改名可能仅支持笔记类条目（录音文件常失败）。详情：${errors.firstOrNull() ?: "unknown"}"
    }

    /**
     * Looks in two phases: one search_knowledge query, then up to five pages of
     * get_knowledge_list. It returns the first non-blank media_id whose title matches, or null.
     * Errors are logged or swallowed, never thrown.
     */
    fun findMediaIdByTitle(fileName: String): String? {
        // Only a trailing ".m4a" is stripped. For "rec.mp3", baseName equals the whole name.
        val baseName = fileName.removeSuffix(".m4a")
        try {
            val searchBody = JSONObject()
                .put("query", fileName)
                .put("cursor", "")
                .put("knowledge_base_id", knowledgeBaseId)
            val searchReq = Request.Builder()
                .url("$BASE/search_knowledge")
                .post(searchBody.toString().toRequestBody(JSON))
                .header("ima-openapi-clientid", clientId)
                .header("ima-openapi-apikey", apiKey)
                .header("Content-Type", "application/json")
                .build()
            http.newCall(searchReq).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    val root = JSONObject(text)
                    // Accepts both a response wrapped in "data" and one with the lists at the top
                    // level.
                    val data = root.optJSONObject("data") ?: root
                    val list = data.optJSONArray("info_list")
                        ?: data.optJSONArray("knowledge_list")
                    if (list != null) {
                        for (i in 0 until list.length()) {
                            val item = list.optJSONObject(i) ?: continue
                            val title = item.optString("title")
                            // Exact title, the name without ".m4a", or that name followed by " (". For
                            // example, "rec_01.m4a" matches the titles "rec_01" and "rec_01 (2)",
                            // but not "rec_01_2", another recording's.
                            if (title == fileName || title == baseName || title.startsWith("$baseName (")) {
                                val id = item.optString("media_id")
                                // A matching item with a blank media_id is skipped, and the scan
                                // continues with the next item.
                                if (id.isNotBlank()) return id
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failed search is not final. Control falls through to the paged listing below.
            Log.w(TAG, "search_knowledge for delete failed", e)
        }

        // An empty cursor asks for the first page, and each successful page replaces it with
        // next_cursor.
        var cursor = ""
        // Bounds the scan to 5 pages of up to 50 items, at most 250 entries. A base with more
        // entries can return null although a match exists.
        repeat(5) {
            try {
                val body = JSONObject()
                    .put("cursor", cursor)
                    .put("limit", 50)
                    .put("knowledge_base_id", knowledgeBaseId)
                val req = Request.Builder()
                    .url("$BASE/get_knowledge_list")
                    .post(body.toString().toRequestBody(JSON))
                    .header("ima-openapi-clientid", clientId)
                    .header("ima-openapi-apikey", apiKey)
                    .header("Content-Type", "application/json")
                    .build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // Leaving the lambda early keeps the cursor unchanged, so the next repetition
                    // requests the same page again.
                    if (!resp.isSuccessful) return@use
                    val data = JSONObject(text).optJSONObject("data") ?: return@use
                    val list = data.optJSONArray("knowledge_list") ?: return@use
                    for (i in 0 until list.length()) {
                        val item = list.optJSONObject(i) ?: continue
                        val title = item.optString("title")
                        if (title == fileName || title == baseName || title.startsWith("$baseName (")) {
                            val id = item.optString("media_id")
                            if (id.isNotBlank()) return id
                        }
                    }
                    // A missing is_end counts as true, so a response without paging fields ends
                    // the scan after one page.
                    if (data.optBoolean("is_end", true)) return null
                    cursor = data.optString("next_cursor")
                    if (cursor.isBlank()) return null
                }
            } catch (e: Exception) {
                Log.w(TAG, "get_knowledge_list for delete failed", e)
                // Unlike the search phase, an exception here ends the whole lookup with null.
                return null
            }
        }
        return null
    }

    /** The knowledge bases these credentials can add content to; throws when the call fails. */
    fun listAddableKnowledgeBases(): List<KnowledgeBaseItem> {
        // Only a single page of at most 50 bases is requested, and next_cursor is not followed.
        val body = JSONObject().put("cursor", "").put("limit", 50)
        val req = Request.Builder()
            .url("$BASE/get_addable_knowledge_base_list")
            .post(body.toString().toRequestBody(JSON))
            .header("ima-openapi-clientid", clientId)
            .header("ima-openapi-apikey", apiKey)
            .header("Content-Type", "application/json")
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw IllegalStateException("get_addable_knowledge_base_list HTTP ${resp.code}: $text")
            }
            val root = JSONObject(text)
            val code = root.optInt("code", -1)
            if (code != 0) {
                throw IllegalStateException("get_addable_knowledge_base_list code=$code msg=${root.optString("msg")}")
            }
            // A missing list gives an empty result, but a missing data object throws JSONException
            // from getJSONObject.
            val list = root.getJSONObject("data").optJSONArray("knowledge_base_list") ?: return emptyList()
            return (0 until list.length()).map {
                val item = list.getJSONObject(it)
                // An item without "id" throws and fails the whole call, while a missing name
                // becomes an empty string.
                KnowledgeBaseItem(item.getString("id"), item.optString("name"))
            }
        }
    }

    /**
     * Throws IllegalStateException on HTTP failure, on a non-zero code (a missing code counts as
     * -1) or on a missing bucket. It throws JSONException when a required field such as media_id,
     * token, secret_id, secret_key, region or cos_key is absent.
     */
    private fun createMedia(
        fileName: String,
        fileSize: Long,
        contentType: String,
        fileExt: String,
    ): CreateMediaResult {
        val body = JSONObject()
            .put("file_name", fileName)
            .put("file_size", fileSize)
            .put("content_type", contentType)
            .put("knowledge_base_id", knowledgeBaseId)
            .put("file_ext", fileExt)

        val req = Request.Builder()
            .url("$BASE/create_media")
            .post(body.toString().toRequestBody(JSON))
            .header("ima-openapi-clientid", clientId)
            .header("ima-openapi-apikey", apiKey)
            .header("Content-Type", "application/json")
            .build()

        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw IllegalStateException("create_media HTTP ${resp.code}: $text")
            }
            val root = JSONObject(text)
            val code = root.optInt("code", -1)
            if (code != 0) {
                throw IllegalStateException("create_media code=$code msg=${root.optString("msg")}")
            }
            val data = root.getJSONObject("data")
            val mediaId = data.getString("media_id")
            // has plus isNull keeps a JSON null from becoming the literal text "null" through
            // optString.
            val cosUrlTopLevel = if (data.has("cos_url") && !data.isNull("cos_url")) {
                data.optString("cos_url")
            } else {
                null
            }
            val cred = data.getJSONObject("cos_credential")
            val cosUrlInCred = if (cred.has("cos_url") && !cred.isNull("cos_url")) {
                cred.optString("cos_url")
            } else {
                null
            }
            // The top-level field wins even when blank. For example, cos_url "" at the top and a
            // real URL in the credential give ""?.takeIf → null, so the credential's URL is not
            // used.
            val cosUrl = (cosUrlTopLevel ?: cosUrlInCred)?.takeIf { it.isNotBlank() }

            // Accepts either key name and skips blank values. For example, bucket_name "" with
            // bucket "b-1" gives "b-1".
            val bucketName = when {
                cred.has("bucket_name") && cred.optString("bucket_name").isNotBlank() ->
                    cred.getString("bucket_name")
                cred.has("bucket") && cred.optString("bucket").isNotBlank() ->
                    cred.getString("bucket")
                else -> throw IllegalStateException("cos_credential missing bucket_name")
            }

            return CreateMediaResult(
                mediaId = mediaId,
                credential = CosCredential(
                    token = cred.getString("token"),
                    secretId = cred.getString("secret_id"),
                    secretKey = cred.getString("secret_key"),
                    startTime = cred.optLong("start_time"),
                    expiredTime = cred.optLong("expired_time"),
                    appId = cred.optString("appid"),
                    bucketName = bucketName,
                    region = cred.getString("region"),
                    customDomain = cred.optString("custom_domain"),
                    cosKey = cred.getString("cos_key"),
                ),
                cosUrl = cosUrl,
            )
        }
    }

    /** 带签名 URL 直接 PUT */
    private fun putToUrl(
        url: String,
        file: File,
        contentType: String,
    ) {
        // The URL alone must carry authorization: no OpenAPI headers and no security token are
        // added.
        val req = Request.Builder()
            .url(url)
            .put(file.asRequestBody(contentType.toMediaType()))
            .header("Content-Type", contentType)
            .build()

        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Whitespace runs in the storage error body are collapsed and the text cut to 300
                // characters, to keep the exception message to one line.
                val hint = text.replace(Regex("\\s+"), " ").take(300)
                throw IllegalStateException("COS cos_url PUT HTTP ${resp.code}: $hint")
            }
        }
    }

    /** V5 URL + CAM 签名 */
    private fun putCosV5(
        cred: CosCredential,
        file: File,
        contentType: String,
    ) {
        // The object key always gets a leading slash, so "a/b.m4a" and "/a/b.m4a" both yield
        // "/a/b.m4a". The same keyPath is used in the URL and in the signed string.
        val host = "${cred.bucketName}.cos.${cred.region}.myqcloud.com"
        val keyPath = if (cred.cosKey.startsWith("/")) cred.cosKey else "/${cred.cosKey}"
        val url = "https://$host$keyPath"
        val contentLength = file.length().toString()

        // Times are in epoch seconds. With startTime 0 and now 1000, start is 1000. With
        // expiredTime 0, expire is 1000 + 3600 = 4600, giving "1000;4600". An expiredTime not
        // after start also falls back to one hour.
        val now = System.currentTimeMillis() / 1000
        val start = if (cred.startTime > 0) cred.startTime else now
        val expire = if (cred.expiredTime > start) cred.expiredTime else start + 3600
        val signTime = "$start;$expire"

        // Sorted by key, so the signed list reads "content-length;host". The names must be
        // lowercase and in the same order in q-header-list and in the header string.
        val headers = sortedMapOf(
            "content-length" to contentLength,
            "host" to host,
        )
        val camHeaderList = headers.keys.joinToString(";")
        val httpHeaders = headers.entries.joinToString("&") {
            "${camSafeUrlEncode(it.key)}=${camSafeUrlEncode(it.value)}"
        }
        // Lowercase method, path, an empty line for URL parameters (none are signed), the header
        // string, then a trailing newline.
        val httpString = "put\n$keyPath\n\n$httpHeaders\n"

        // The canonical request is hashed, and its hex digest, not the raw text, goes into the
        // string that is signed.
        val stringToSign = "sha1\n$signTime\n" + sha1Hex(httpString) + "\n"
        // Two-stage HMAC: the hex HMAC of signTime under the secret key becomes the key that signs
        // stringToSign.
        val signKey = hmacSha1Hex(cred.secretKey, signTime)
        val signature = hmacSha1Hex(signKey, stringToSign)

        // q-sign-time and q-key-time share the one window, and q-url-param-list stays empty to
        // match the empty parameter line that was signed.
        val authorization = listOf(
            "q-sign-algorithm=sha1",
            "q-ak=${cred.secretId}",
            "q-sign-time=$signTime",
            "q-key-time=$signTime",
            "q-header-list=$camHeaderList",
            "q-url-param-list=",
            "q-signature=$signature",
        ).joinToString("&")

        // Host and Content-Length are set explicitly so that the values sent are the ones that
        // were signed. A mismatch would fail signature checks.
        val req = Request.Builder()
            .url(url)
            .put(file.asRequestBody(contentType.toMediaType()))
            .header("Host", host)
            .header("Content-Type", contentType)
            .header("Content-Length", contentLength)
            .header("Authorization", authorization)
            .header("x-cos-security-token", cred.token)
            .build()

        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val hint = text.replace(Regex("\\s+"), " ").take(300)
                throw IllegalStateException("COS V5 PUT HTTP ${resp.code}: $hint")
            }
        }
    }

    /**
     * Throws IllegalStateException on HTTP failure or on a non-zero or missing code, which
     * uploadFile lets propagate after the bytes have already been stored.
     */
    private fun addKnowledge(
        mediaId: String,
        title: String,
        cosKey: String,
        fileSize: Long,
        fileName: String,
    ) {
        val fileInfo = JSONObject()
            .put("cos_key", cosKey)
            .put("file_size", fileSize)
            .put("file_name", fileName)

        val body = JSONObject()
            .put("media_type", MEDIA_TYPE_AUDIO)
            .put("media_id", mediaId)
            .put("title", title)
            .put("knowledge_base_id", knowledgeBaseId)
            .put("folder_id", "")
            .put("file_info", fileInfo)

        val req = Request.Builder()
            .url("$BASE/add_knowledge")
            .post(body.toString().toRequestBody(JSON))
            .header("ima-openapi-clientid", clientId)
            .header("ima-openapi-apikey", apiKey)
            .header("Content-Type", "application/json")
            .build()

        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw IllegalStateException("add_knowledge HTTP ${resp.code}: $text")
            }
            val root = JSONObject(text)
            val code = root.optInt("code", -1)
            if (code != 0) {
                throw IllegalStateException("add_knowledge code=$code msg=${root.optString("msg")}")
            }
        }
    }

    /**
     * Lowercase hex of the SHA-1 digest, always 40 characters. A byte -1 formats as "ff".
     */
    private fun sha1Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        return md.digest(input.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * The key is the UTF-8 bytes of the given string, which lets putCosV5 pass a hex digest from
     * the first stage as the second-stage key.
     */
    private fun hmacSha1Hex(key: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(StandardCharsets.UTF_8), "HmacSHA1"))
        return mac.doFinal(data.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Turns Java form encoding into percent encoding. For example, "a b*~" encodes to "a+b*%7E"
     * and is rewritten to "a%20b%2A~".
     */
    private fun camSafeUrlEncode(s: String): String =
        URLEncoder.encode(s, "UTF-8")
            .replace("+", "%20")
            .replace("*", "%2A")
            .replace("%7E", "~")
            .replace("!", "%21")
            .replace("'", "%27")
            .replace("(", "%28")
            .replace(")", "%29")

    companion object {
        private const val TAG = "ImaUploader"
        private const val MEDIA_TYPE_AUDIO = 15
        private const val CONTENT_TYPE_M4A = "audio/x-m4a"
        /** The OpenAPI address; the system property ima.openapi.base points it elsewhere. */
        private val BASE get() = System.getProperty("ima.openapi.base") ?: "https://ima.qq.com/openapi/wiki/v1"
        // The media type for every JSON request body.
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}

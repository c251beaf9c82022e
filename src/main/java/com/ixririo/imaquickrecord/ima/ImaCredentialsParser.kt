/*
 * Pulls a client ID and an API key out of free-form pasted text. parse first tries an embedded
 * JSON object. Otherwise it looks for labelled "label: value" text, then for a label with its
 * value on the next line, then for any ima_sk_ token, and finally makes a heuristic pick among
 * long tokens. Every path ends in validate, which sanitizes both values and rejects the pair
 * unless each one passes its plausibility check.
 */
package com.ixririo.imaquickrecord.ima

import org.json.JSONObject

object ImaCredentialsParser {
    data class Credentials(val clientId: String, val apiKey: String)

    /** 容易被误识别为 Client ID 的常见词，需跳过 */
    private val junkClientIds = setOf(
        "clientid",
        "client_id",
        "apikey",
        "api_key",
        "agent-interface",
        "openapi",
        "knowledge",
        "knowledgebase",
        "imaqqcom",
        "tencent",
        "getapikey",
        "create",
        "clipboard",
        "wechat",
        "login",
    )

    /** 去掉空白、零宽字符与首尾引号 */
    fun sanitize(raw: String): String {
        /**
         * Drops BOM and zero-width characters and turns non-breaking spaces into ordinary spaces,
         * so the final trim can remove them.
         */
        var s = raw.trim()
            .replace("\uFEFF", "")
            .replace("\u200B", "")
            .replace("\u200C", "")
            .replace("\u200D", "")
            .replace("\u00A0", " ")
        s = s.trim('"', '\'', '`', '\u201C', '\u201D', '\u2018', '\u2019')
        // 去掉括号起始的后缀说明
        s = s.replace(Regex("[（(].*$"), "")
        return s.trim()
    }

    /** 长度提示用脱敏展示 */
    fun mask(value: String, head: Int = 4, tail: Int = 4): String {
        val v = value.trim()
        // With the defaults, a value of 9 or fewer characters shows only its length, while
        // "abcdefghij12" gives "abcd…ij12 (len=12)".
        if (v.length <= head + tail + 1) return "…(len=${v.length})"
        return "${v.take(head)}…${v.takeLast(tail)} (len=${v.length})"
    }

    fun parse(text: String): Credentials? {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return null

        // If JSON yields credentials that fail validation, parse returns null here and does not
        // fall back to scanning the text.
        parseJson(trimmed)?.let { return validate(it) }

        var clientId: String? = null
        var apiKey: String? = null

        // 同一行：「Client ID: xxx」
        Regex(
            """(?:Client\s*ID|客户端\s*ID|客户端ID)\s*[:：=]\s*([^\s，,；;]+)""",
            RegexOption.IGNORE_CASE,
        ).find(trimmed)?.groupValues?.getOrNull(1)?.let { clientId = sanitize(it) }

        // 标签行 + 下一行才是值
        if (clientId == null) {
            // The next-line form needs at least 6 characters from a letter, digit and _-+/= set,
            // while the same-line capture stops at whitespace, a comma or a semicolon.
            Regex(
                """(?:Client\s*ID|客户端\s*ID|客户端ID)\s*[\r\n]+\s*([A-Za-z0-9_\-+/=]{6,})""",
                RegexOption.IGNORE_CASE,
            ).find(trimmed)?.groupValues?.getOrNull(1)?.let { clientId = sanitize(it) }
        }

        Regex(
            """(?:API\s*Key|Api\s*Key|密钥|秘钥)\s*[:：=]\s*([^\s，,；;]+)""",
            RegexOption.IGNORE_CASE,
        ).find(trimmed)?.groupValues?.getOrNull(1)?.let { apiKey = sanitize(it) }
        if (apiKey == null) {
            // The next-line key needs at least 12 characters.
            Regex(
                """(?:API\s*Key|Api\s*Key|密钥|秘钥)\s*[\r\n]+\s*([A-Za-z0-9_\-+/=]{12,})""",
                RegexOption.IGNORE_CASE,
            ).find(trimmed)?.groupValues?.getOrNull(1)?.let { apiKey = sanitize(it) }
        }

        // ima_sk_ 前缀密钥整段优先
        Regex("""(ima_sk_[A-Za-z0-9_\-]+)""").find(trimmed)?.groupValues?.getOrNull(1)?.let { v ->
            if (apiKey == null || !apiKey!!.startsWith("ima_sk_")) apiKey = sanitize(v)
        }

        // Tokens are runs of 8 or more characters from the same letter, digit and _-+/= set.
        if (clientId == null || apiKey == null) {
            val tokens = Regex("""[A-Za-z0-9_\-+/=]{8,}""")
                .findAll(trimmed)
                .map { sanitize(it.value) }
                .filter { it.length >= 8 && !it.startsWith("http://") && !it.startsWith("https://") }
                .toList()

            if (apiKey == null) {
                // Example: for tokens "A1b2C3d4E5f6G7h8" (16 characters) and a 32-character token,
                // the 16-character one is dropped as a probable client ID, so the 32-character
                // token becomes the key.
                apiKey = tokens.firstOrNull { it.startsWith("ima_sk_") && it.length >= 16 }
                    ?: tokens.filter { isPlausibleApiKey(it, excludeClientId = null) }
                        .filterNot { isPlausibleClientId(it) && it.length < 24 }
                        .maxByOrNull { it.length }
            }
            if (clientId == null) {
                // Continuing the example, the 16-character token is the longest plausible client
                // ID that differs from the key, so it becomes the client ID.
                clientId = tokens
                    .filter { isPlausibleClientId(it) && it != apiKey }
                    .maxByOrNull { it.length }
            }
        }

        // A value still missing becomes an empty string, which validate rejects on length.
        return validate(Credentials(sanitize(clientId.orEmpty()), sanitize(apiKey.orEmpty())))
    }

    private fun parseJson(raw: String): Credentials? {
        // The object runs from the first '{' to the last '}', so surrounding prose is tolerated.
        // Invalid JSON throws, returns null, and lets text parsing run.
        val start = raw.indexOf('{')
        val end = raw.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return try {
            val json = raw.substring(start, end + 1)
            val root = JSONObject(json)
            // Keys are read from a nested "data" object when present, with the top-level camelCase
            // and snake_case keys as fallbacks. optString gives "" for missing keys, and blank
            // values are skipped.
            val obj = if (root.has("data") && root.opt("data") is JSONObject) {
                root.getJSONObject("data")
            } else {
                root
            }
            val clientId = sequenceOf(
                obj.optString("clientId"),
                obj.optString("client_id"),
                obj.optString("ClientId"),
                obj.optString("CLIENT_ID"),
                root.optString("clientId"),
                root.optString("client_id"),
            )
                .firstNotNullOfOrNull { sanitize(it).takeIf { s -> s.isNotBlank() } }
                .orEmpty()
            val apiKey = sequenceOf(
                obj.optString("apiKey"),
                obj.optString("api_key"),
                obj.optString("ApiKey"),
                obj.optString("API_KEY"),
                root.optString("apiKey"),
                root.optString("api_key"),
            )
                .firstNotNullOfOrNull { sanitize(it).takeIf { s -> s.isNotBlank() } }
                .orEmpty()
            // A single blank field still yields Credentials, which validate then rejects.
            if (clientId.isBlank() && apiKey.isBlank()) null else Credentials(clientId, apiKey)
        } catch (_: Exception) {
            null
        }
    }

    private fun isPlausibleClientId(token: String): Boolean {
        // Because this requires 8 or more characters, validate's check of 6 never decides the
        // result for a client ID.
        if (token.startsWith("ima_sk_")) return false
        if (token.length !in 8..128) return false
        if (token.lowercase() in junkClientIds) return false
        if (token.contains("interface", ignoreCase = true)) return false
        if (token.contains("http", ignoreCase = true)) return false
        return token.any { it.isLetterOrDigit() }
    }

    private fun isPlausibleApiKey(key: String, excludeClientId: String?): Boolean {
        // Rejecting '*', '•' and '…' means a value shown by mask is never accepted as a key.
        if (key.length < 16) return false
        if (key.contains(' ') || key.contains('\n') || key.contains('\t')) return false
        if (key.contains('*') || key.contains('•') || key.contains('…')) return false
        if (excludeClientId != null && key == excludeClientId) return false
        if (looksLikeUrlOrJunk(key)) return false
        // ima_sk_ keys skip the character-set and junk-word checks.
        if (key.startsWith("ima_sk_")) return true
        if (!key.matches(Regex("^[A-Za-z0-9_\\-+/=]+$"))) return false
        if (key.lowercase() in junkClientIds) return false
        return true
    }

    private fun looksLikeUrlOrJunk(token: String): Boolean {
        val t = token.lowercase()
        // Any token that merely contains "://", the site host or "agent-interface" counts as junk.
        return t.startsWith("http://") ||
            t.startsWith("https://") ||
            t.contains("://") ||
            t.contains("agent-interface") ||
            t.contains("ima.qq.com")
    }

    private fun validate(cred: Credentials): Credentials? {
        // Sanitizing again here means the JSON and text paths share the same cleanup and rules.
        val id = sanitize(cred.clientId)
        val key = sanitize(cred.apiKey)
        if (id.length < 6 || key.length < 16) return null
        if (!isPlausibleClientId(id)) return null
        if (!isPlausibleApiKey(key, excludeClientId = id)) return null
        return Credentials(id, key)
    }
}

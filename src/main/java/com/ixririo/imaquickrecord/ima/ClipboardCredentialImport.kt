/*
 * Reads the system clipboard and joins the text of every non-blank item with newlines. It then
 * sorts the result into one of four outcomes: credentials, bare share text, nothing, or text that
 * could not be parsed. The actual extraction is left to ImaCredentialsParser.parse.
 */
package com.ixririo.imaquickrecord.ima

import android.content.ClipboardManager
import android.content.Context

/**
 * 从系统剪贴板读取并解析 IMA Open API 的 Client ID / API Key。
 */
object ClipboardCredentialImport {

    sealed class Result {
        data class Success(val clientId: String, val apiKey: String) : Result()
        object ShareTextOnly : Result()
        object Empty : Result()
        object ParseFailed : Result()
    }

    fun readAndParse(context: Context): Result {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip
        val raw = buildString {
            if (clip != null) {
                for (i in 0 until clip.itemCount) {
                    // coerceToText turns each item into text, and a null result becomes empty and
                    // is skipped.
                    val t = clip.getItemAt(i).coerceToText(context)?.toString().orEmpty()
                    if (t.isNotBlank()) {
                        if (isNotEmpty()) append('\n')
                        append(t)
                    }
                }
            }
        }.trim()

        if (raw.isBlank()) return Result.Empty
        // Text that holds the share address but has neither an ima_sk_ prefix nor an "API Key"
        // label is reported as share text before any parsing is tried.
        if (raw.contains("https://ima.qq.com/agent-interface") &&
            !raw.contains("ima_sk_") &&
            !Regex("API\\s*Key", RegexOption.IGNORE_CASE).containsMatchIn(raw)
        ) {
            return Result.ShareTextOnly
        }

        val parsed = ImaCredentialsParser.parse(raw)
            ?: return Result.ParseFailed
        return Result.Success(parsed.clientId, parsed.apiKey)
    }
}

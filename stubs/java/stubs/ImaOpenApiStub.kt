// Stand-in for the IMA OpenAPI and the upload target it hands out, which cannot be reached here:
// a small HTTP server on this machine (the JDK's HttpServer) that keeps in memory the knowledge
// bases it is started with and every media and uploaded byte it is given. It answers, in the
// OpenAPI's code / msg / data envelope, the calls ImaUploader makes, and refuses a client id or
// API key other than its own.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID

class ImaOpenApiStub(
    private val clientId: String,
    private val apiKey: String,
    /** Knowledge-base id to name. */
    knowledgeBases: Map<String, String>,
    port: Int = 0,
) {
    class Media(val id: String, val knowledgeBaseId: String, val fileName: String, val fileSize: Long, val uploadToken: String) {
        var bytes: ByteArray? = null
        var title: String? = null
    }

    val knowledgeBases = LinkedHashMap(knowledgeBases)
    val media = LinkedHashMap<String, Media>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}/openapi/wiki/v1"

    init {
        server.createContext("/openapi/wiki/v1/") { ex -> handle(ex) { api(ex) } }
        server.createContext("/cos/") { ex -> handle(ex) { cosPut(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The media that add_knowledge put into a knowledge base. */
    fun knowledge(knowledgeBaseId: String) = synchronized(this) {
        media.values.filter { it.knowledgeBaseId == knowledgeBaseId && it.title != null }
    }

    private fun handle(ex: HttpExchange, body: () -> Pair<Int, String>) {
        val (status, text) = try {
            synchronized(this) { body() }
        } catch (e: Exception) {
            200 to envelope(400, e.message ?: e.toString())
        }
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun envelope(code: Int, msg: String, data: JSONObject? = null): String =
        JSONObject().put("code", code).put("msg", msg).apply { data?.let { put("data", it) } }.toString()

    private fun api(ex: HttpExchange): Pair<Int, String> {
        if (ex.requestMethod != "POST") return 405 to envelope(405, "POST only")
        if (ex.requestHeaders.getFirst("ima-openapi-clientid") != clientId ||
            ex.requestHeaders.getFirst("ima-openapi-apikey") != apiKey
        ) {
            return 200 to envelope(401, "invalid client id or api key")
        }
        val req = JSONObject(ex.requestBody.readBytes().decodeToString())
        val data = when (ex.requestURI.path.substringAfterLast('/')) {
            "get_addable_knowledge_base_list" -> JSONObject().put("is_end", true).put(
                "knowledge_base_list",
                JSONArray(knowledgeBases.map { (id, name) -> JSONObject().put("id", id).put("name", name) }),
            )
            "create_media" -> createMedia(req, ex)
            "add_knowledge" -> addKnowledge(req)
            "search_knowledge" -> JSONObject().put(
                "info_list",
                JSONArray(knowledge(knowledgeBase(req)).filter { it.title!!.contains(req.getString("query")) }.map(::item)),
            )
            "get_knowledge_list" -> {
                val all = knowledge(knowledgeBase(req))
                val from = req.optString("cursor").ifBlank { "0" }.toInt()
                val to = minOf(all.size, from + req.optInt("limit", 50))
                JSONObject().put("knowledge_list", JSONArray(all.subList(from, to).map(::item)))
                    .put("is_end", to >= all.size).put("next_cursor", if (to >= all.size) "" else to.toString())
            }
            "delete_knowledge" -> {
                found(req).let { media.remove(it.id) }
                JSONObject()
            }
            "rename_knowledge" -> {
                found(req).title = req.getString("title")
                JSONObject()
            }
            else -> return 404 to envelope(404, "no such endpoint")
        }
        return 200 to envelope(0, "ok", data)
    }

    private fun knowledgeBase(req: JSONObject): String = req.getString("knowledge_base_id").also {
        require(it in knowledgeBases) { "unknown knowledge base $it" }
    }

    private fun found(req: JSONObject): Media {
        val m = media[req.getString("media_id")]
        require(m != null && m.knowledgeBaseId == knowledgeBase(req) && m.title != null) { "unknown media" }
        return m
    }

    private fun item(m: Media) = JSONObject().put("media_id", m.id).put("title", m.title)

    private fun createMedia(req: JSONObject, ex: HttpExchange): JSONObject {
        val m = Media(
            "media_${media.size + 1}_${UUID.randomUUID().toString().take(8)}", knowledgeBase(req),
            req.getString("file_name"), req.getLong("file_size"), UUID.randomUUID().toString(),
        )
        media[m.id] = m
        val host = ex.requestHeaders.getFirst("Host")
        return JSONObject()
            .put("media_id", m.id)
            .put("cos_url", "http://$host/cos/${m.id}?sign=${m.uploadToken}")
            .put(
                "cos_credential",
                JSONObject().put("token", m.uploadToken).put("secret_id", "stub").put("secret_key", "stub")
                    .put("bucket_name", "stub").put("region", "local").put("cos_key", "audio/${m.id}.m4a"),
            )
    }

    private fun cosPut(ex: HttpExchange): Pair<Int, String> {
        val m = media[ex.requestURI.path.substringAfterLast('/')]
        if (ex.requestMethod != "PUT" || m == null || ex.requestURI.query != "sign=${m.uploadToken}") {
            return 403 to "<Error>AccessDenied</Error>"
        }
        m.bytes = ex.requestBody.readBytes()
        return 200 to ""
    }

    private fun addKnowledge(req: JSONObject): JSONObject {
        val m = media[req.getString("media_id")]
        require(m != null && m.knowledgeBaseId == knowledgeBase(req)) { "unknown media" }
        require(m.bytes?.size?.toLong() == m.fileSize) { "file not uploaded" }
        m.title = req.getString("title")
        return JSONObject()
    }

    companion object {
        /** Runs alone: port, client id, API key, then knowledge bases as id=name. */
        @JvmStatic
        fun main(args: Array<String>) {
            val kbs = args.drop(3).associate { it.substringBefore('=') to it.substringAfter('=') }
            val stub = ImaOpenApiStub(args[1], args[2], kbs, args[0].toInt())
            println("IMA OpenAPI stand-in at ${stub.base}")
        }
    }
}

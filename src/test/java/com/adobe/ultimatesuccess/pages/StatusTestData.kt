package com.adobe.ultimatesuccess.pages

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpHandler
import localserver.Http
import localserver.LocalServer

/**
 * Test-only status back end (client-credentials token + events) over test data, for as long as the
 * local server has no status service of its own: a path that is already served is left alone.
 */
object StatusTestData {
    var incidents = JsonArray()
    var tokenFails = false
    var tokenCalls = 0
    var eventCalls = 0
    private const val TOKEN = "cc-status-test"

    fun install() {
        incidents = JsonArray(); tokenFails = false; tokenCalls = 0; eventCalls = 0
        val server = LocalServer.start().httpServer
        val token = HttpHandler { ex ->
            val form = Http.form(Http.bodyText(ex))
            tokenCalls++
            if (tokenFails || form["grant_type"] != "client_credentials") Http.json(ex, 401, """{"error":"invalid_client"}""")
            else Http.json(ex, 200, """{"access_token":"$TOKEN","token_type":"bearer","expires_in":86399}""")
        }
        val events = HttpHandler { ex ->
            eventCalls++
            if (Http.bearer(ex) != TOKEN) Http.json(ex, 401, """{"error":"invalid_token"}""")
            else Http.json(ex, 200, JsonObject().apply { add("incidents", incidents) })
        }
        for ((path, handler) in listOf("/ims/token/v3" to token, "/events" to events)) {
            try { server.createContext(path, handler) } catch (e: IllegalArgumentException) { }
        }
    }

    /** An open incident on one product, with one history entry. */
    fun incident(id: String, productId: String, name: String, severity: String) = JsonParser.parseString("""
        {"id":"$id","products":[{"id":"$productId","name":"$name","status":"Opened","severity":"$severity",
          "startedOn":"2025-03-01 09:00 UTC","endedOn":null,"history":[{"id":"h-$id","status":"Investigating",
          "messageType":"update","messageTime":"2025-03-01 10:15 UTC","severity":"$severity",
          "customerImpact":"Some authors cannot publish","operationsImpact":"","messageToken":"","titleToken":"",
          "message":"Engineers are investigating.","title":"Publishing delays",
          "serviceImpact":{"productOfferings":[],"productServices":[]},
          "locationImpact":{"serviceEnvironments":[],"serviceRegions":["NA","EMEA"]},"showEnvironment":false}]}],
         "clouds":[],"offering":[],"services":[],"environment":[],"region":[]}""")
}

/* Stand-in for the game's provision server (AuthV4 wire format): the game's metadata. */
package standin

import org.json.JSONObject

class ProvisionStandIn(server: StandInServer) {
    /** The game's metadata, as the provision server keeps it. */
    val metadata = JSONObject()

    init {
        server.route("/provision/metadata-init-interaction", StandInServer.Codec.AUTHV4) { call ->
            if (call.body.optString("appid").isEmpty()) result(4000, "appid missing")
            else result(0, "success").put("data", JSONObject(metadata.toString()))
        }
    }
}

/** The AuthV4-family answer with its result code. */
fun result(code: Int, message: String): JSONObject = JSONObject().put("result_code", code).put("result_msg", message)

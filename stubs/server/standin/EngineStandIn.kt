/* Stand-in for the offerwall and Peppermint servers. */
package standin

class EngineStandIn(server: StandInServer)

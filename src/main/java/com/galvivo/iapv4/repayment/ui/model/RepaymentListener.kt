package com.galvivo.iapv4.repayment.ui.model

/** What the player does on the repayment screen. */
interface RepaymentListener {
    fun onRefresh()

    fun onInquiry(url: String)

    /** The player buys a refunded product again to repay it. */
    fun onPurchase(marketPid: String)

    fun onStartGame()

    /** The screen went away without the player starting the game. */
    fun onDestroy()
}

package com.galvivo.iapv4

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.startup.Initializer
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.startActivityCatching
import com.galvivo.iapv4.repayment.ui.RepaymentUi
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.ui.OnActivityLifecycle

/** Registers the repayment module, which shows a refund user the products to buy again. */
class IapV4Initializer : Initializer<IapV4Initializer>, Repayment {
    override fun create(context: Context): IapV4Initializer {
        HiveModuleManager.discover(this)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(
        HiveCoreInitializer::class.java,
        HiveInitializer::class.java
    )

    /**
     * Asks the IAP server for the player's refund information and shows it. The listener gets
     * success when the player starts the game with everything repaid, the request's failure, or
     * RefundUser when the screen goes away first.
     */
    override fun showRepayment(activity: Activity, activityLifecycle: OnActivityLifecycle?, listener: (ResultAPI) -> Unit) {
        val source = RepaymentSource()
        IapV4Network.refundInfo { result, json ->
            if (!result.isSuccess()) return@refundInfo listener(result)
            source.update(json)
            val ui = RepaymentUi(activity, source, activityLifecycle)
            val reload = { IapV4Network.refundInfo { r, j -> if (r.isSuccess()) source.update(j); ui.refresh() } }
            ui.show(object : RepaymentListener {
                override fun onRefresh() = reload()

                override fun onInquiry(url: String) {
                    if (url.isNotBlank()) (ui.lunchActivity ?: activity).startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }

                override fun onPurchase(marketPid: String) = repay(marketPid, reload)

                override fun onStartGame() = listener(ResultAPI())

                override fun onDestroy() = listener(ResultAPI(-6, ResultAPI.Code.RefundUser, "[HiveIAP] repayment not finished"))
            })
        }
    }

    @Volatile
    private var repaying = false

    /**
     * Buys the product again through the Google Play market and finishes the transaction; a tap
     * while one repayment runs is ignored, as the market tracks one purchase flow at a time.
     */
    private fun repay(marketPid: String, reload: () -> Unit) {
        if (repaying) return
        repaying = true
        val done = { repaying = false; reload() }
        val market = IapV4Module.getMarketAPI(IAPV4Type.GOOGLE)
        market.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
                if (!result.isSuccess()) return done()
                market.purchase(marketPid, null, 1, object : IAPV4.IAPV4PurchaseListener {
                    override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) {
                        LoggerImpl.i("[HiveIAP] repayment purchase $marketPid: $result")
                        if (!result.isSuccess()) return done()
                        market.transactionFinish(marketPid, object : IAPV4.IAPV4TransactionFinishListener {
                            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done()
                        })
                    }
                })
            }
        })
    }
}

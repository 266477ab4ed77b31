/*
 * Gathers the Java class names of the module types imported from the interfaces packages into one
 * companion object, so a module can be named by a plain String instead of a class reference. Each
 * value is read from its class literal when the companion object is first initialized, so moving
 * or renaming a type changes its string to match. The enclosing annotation has no members and can
 * be placed on parameters and types; with source retention it does not reach the class files and
 * has no runtime effect.
 */
package com.galvivo.module

import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.module.interfaces.HiveAnalytics
import com.galvivo.module.interfaces.HiveAuth
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.HiveDataStore
import com.galvivo.module.interfaces.HiveHercules
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveSocial
import com.galvivo.module.interfaces.HiveSocialV4
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.analytics.ConsentMode
import com.galvivo.module.interfaces.analytics.ProviderAdjust
import com.galvivo.module.interfaces.analytics.ProviderAirbridge
import com.galvivo.module.interfaces.analytics.ProviderAppsFlyer
import com.galvivo.module.interfaces.analytics.ProviderFirebase
import com.galvivo.module.interfaces.analytics.ProviderSingular
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha
import com.galvivo.module.interfaces.authv4.RealNameVerification
import com.galvivo.module.interfaces.authv4.provider.ProviderAppleSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebook
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebookCloudGame
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderHiveMembership
import com.galvivo.module.interfaces.authv4.provider.ProviderHuawei
import com.galvivo.module.interfaces.authv4.provider.ProviderLine
import com.galvivo.module.interfaces.authv4.provider.ProviderOppo
import com.galvivo.module.interfaces.authv4.provider.ProviderQq
import com.galvivo.module.interfaces.authv4.provider.ProviderVivo
import com.galvivo.module.interfaces.authv4.provider.ProviderVk
import com.galvivo.module.interfaces.authv4.provider.ProviderWeChat
import com.galvivo.module.interfaces.authv4.provider.ProviderWeverse
import com.galvivo.module.interfaces.authv4.provider.ProviderXiaomi
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.module.interfaces.iapv4.market.MarketAmazon
import com.galvivo.module.interfaces.iapv4.market.MarketFacebookCloudGame
import com.galvivo.module.interfaces.iapv4.market.MarketGoogle
import com.galvivo.module.interfaces.iapv4.market.MarketHiveStore
import com.galvivo.module.interfaces.iapv4.market.MarketHuawei
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import com.galvivo.module.interfaces.iapv4.market.MarketOneStore
import com.galvivo.module.interfaces.iapv4.market.MarketOneStoreV4
import com.galvivo.module.interfaces.iapv4.market.MarketOppo
import com.galvivo.module.interfaces.iapv4.market.MarketSamsung
import com.galvivo.module.interfaces.iapv4.market.MarketVivo
import com.galvivo.module.interfaces.iapv4.market.MarketXiaomi
import com.galvivo.module.interfaces.plugin.C2s
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import com.galvivo.module.interfaces.push.AmazonAdm
import com.galvivo.module.interfaces.push.FacebookCloudGameA2u
import com.galvivo.module.interfaces.push.GoogleFcm

/**
 * With SOURCE retention the annotation is dropped at compile time, so nothing can read it by
 * reflection. The TYPE target lets it go on a type use, such as a String parameter's type, as well
 * as on the parameter itself.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
annotation class HiveModuleName {
    companion object {
        /**
         * These are val, not const val, because Class.getName runs at runtime and is not a
         * compile-time constant, so none of them can serve as an annotation argument. The result
         * is the binary name: the package plus the class, with a dollar sign before any nested
         * class. A class Bar nested in Foo in package p gives "p.Foo$Bar".
         */
        val Service_Google_Base = GoogleBase::class.java.name

        // Analytics
        val Analytics = HiveAnalytics::class.java.name
        /**
         * Sub-entries follow the pattern Area_Detail and point at types in an area subpackage,
         * here analytics, not at the area's root type.
         */
        val Analytics_Consent_Mode = ConsentMode::class.java.name
        val Analytics_Provider_Adjust = ProviderAdjust::class.java.name
        val Analytics_Provider_AppsFlyer = ProviderAppsFlyer::class.java.name
        val Analytics_Provider_Firebase = ProviderFirebase::class.java.name
        val Analytics_Provider_Singular = ProviderSingular::class.java.name
        val Analytics_Provider_Airbridge = ProviderAirbridge::class.java.name

        // Auth
        val Auth = HiveAuth::class.java.name

        // AuthV4
        val AuthV4 = HiveAuthV4::class.java.name
        /**
         * Auth has only a root entry, while AuthV4 also lists add-ons and sign-in providers from
         * authv4 and authv4.provider. Two entries give the same string only if they name the same
         * class.
         */
        val AuthV4_Google_InAppUpdate = GoogleInAppUpdate::class.java.name
        val AuthV4_Google_Recaptcha = GoogleRecaptcha::class.java.name
        val AuthV4_Device_Management = DeviceManagement::class.java.name
        val AuthV4_Real_Name_Verification = RealNameVerification::class.java.name
        val AuthV4_Provider_Apple_SignIn = ProviderAppleSignIn::class.java.name
        val AuthV4_Provider_Facebook = ProviderFacebook::class.java.name
        val AuthV4_Provider_FacebookCloudGame = ProviderFacebookCloudGame::class.java.name
        val AuthV4_Provider_Google_PlayGames = ProviderGooglePlayGames::class.java.name
        val AuthV4_Provider_Google_SignIn = ProviderGoogleSignIn::class.java.name
        val AuthV4_Provider_Hive_Membership = ProviderHiveMembership::class.java.name
        val AuthV4_Provider_Huawei = ProviderHuawei::class.java.name
        val AuthV4_Provider_Line = ProviderLine::class.java.name
        val AuthV4_Provider_Oppo = ProviderOppo::class.java.name
        val AuthV4_Provider_Qq = ProviderQq::class.java.name
        val AuthV4_Provider_Vivo = ProviderVivo::class.java.name
        val AuthV4_Provider_Vk = ProviderVk::class.java.name
        val AuthV4_Provider_WeChat = ProviderWeChat::class.java.name
        val AuthV4_Provider_Weverse = ProviderWeverse::class.java.name
        val AuthV4_Provider_Xiaomi = ProviderXiaomi::class.java.name

        // DataStore
        val DataStore = HiveDataStore::class.java.name

        // Hercules
        val Hercules = HiveHercules::class.java.name

        // IapV4
        val IapV4 = HiveIapV4::class.java.name
        /**
         * Repayment sits beside the markets under IapV4. Each market entry maps to its own type in
         * iapv4.market, so MarketOneStore and MarketOneStoreV4 give distinct strings.
         */
        val IapV4_Repayment = Repayment::class.java.name
        val IapV4_Market_Amazon = MarketAmazon::class.java.name
        val IapV4_Market_Facebook_CloudGame = MarketFacebookCloudGame::class.java.name
        val IapV4_Market_Google = MarketGoogle::class.java.name
        val IapV4_Market_HiveStore = MarketHiveStore::class.java.name
        val IapV4_Market_Huawei = MarketHuawei::class.java.name
        val IapV4_Market_Lebi = MarketLebi::class.java.name
        val IapV4_Market_OneStore = MarketOneStore::class.java.name
        val IapV4_Market_OneStoreV4 = MarketOneStoreV4::class.java.name
        val IapV4_Market_Oppo = MarketOppo::class.java.name
        val IapV4_Market_Samsung = MarketSamsung::class.java.name
        val IapV4_Market_Vivo = MarketVivo::class.java.name
        val IapV4_Market_Xiaomi = MarketXiaomi::class.java.name

        // Promotion
        val Promotion = HivePromotion::class.java.name
        /**
         * Promotion's extra comes from the promotion subpackage. The Push and Plugin entries below
         * have no root entry of their own here, unlike Analytics, AuthV4 or IapV4.
         */
        val Promotion_Google_InAppReview = GoogleInAppReview::class.java.name

        // Push
        val Push_Amazon_Adm = AmazonAdm::class.java.name
        val Push_FacebookCloudGame_A2u = FacebookCloudGameA2u::class.java.name
        val Push_Google_Fcm = GoogleFcm::class.java.name

        // UserEngagement
        val UserEngagement = HiveUserEngagement::class.java.name

        // Social
        val Social = HiveSocial::class.java.name
        /**
         * SocialV4 is a separate root from Social. Like Auth, DataStore, Hercules and
         * UserEngagement, neither lists any sub-entries.
         */
        val SocialV4 = HiveSocialV4::class.java.name

        // Plugin
        val Plugin_C2s = C2s::class.java.name
    }
}

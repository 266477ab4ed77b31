/*
 * Builds a complete HTML page that asks the user to choose between two options, each a link, and
 * fills every visible text in it from localized string resources. The entry method looks up seven
 * strings and passes them by position to a private builder. The builder splices them into a fixed
 * template of markup and CSS and returns the whole page as one string. Nothing is stored between
 * calls, so each call rebuilds the page from the resource values current at that moment. The page
 * has no script: the only output of a choice is the custom-scheme URL of the link that was
 * followed.
 */
package com.galvivo.iapv4;

import android.content.Context;

import com.galvivo.ui.Resource;

/**
 * Holds only static methods and no fields, so it is never instantiated and its calls share no
 * state. The template carries two style sheets: one applies in landscape or at an aspect ratio of
 * at least 13/9, the other in portrait or at no more than 13/9. A comma in a media list means any
 * part may match. A landscape screen at 4:3 (about 1.33, below 13/9 ≈ 1.44) therefore matches both
 * sheets. The portrait sheet comes later and uses equal selectors, so its values win wherever the
 * two set the same property.
 */
class IapWardCatalog {

    /**
     * Returns the finished page as one string, ready to be loaded by whatever displays it. All
     * wording comes from resource keys, so changing the text or adding a language means editing
     * those resources, not this template. The method is static and the class is package-private,
     * so it is called without an instance from code in this package.
     */
    protected static String getShowPaymentLocalHTMLSource(Context context) {
        // All seven lookups below go through this one shared reference instead of each fetching
        // the singleton again.
        Resource r = Resource.INSTANCE;
        // The arguments bind by position to the builder's seven parameters, so the order of these
        // lookups decides where each text appears. The second, third and fourth strings become the
        // heading and the two halves of the paragraph. The fifth and sixth label the first and
        // second links, and the seventh fills the notice bar at the bottom. Inserting, removing or
        // swapping a lookup moves every later string into a different slot, and the compiler
        // cannot catch this, because all seven parameters are Strings.
        return createHTMLSource(r.getString("hive_iap_market_selection_title"),
                r.getString("hive_iap_market_selection_body_line1"),
                r.getString("hive_iap_market_selection_body_line2"),
                r.getString("hive_iap_market_selection_body_line3"),
                r.getString("hive_iap_market_selection_lebi"),
                r.getString("hive_iap_market_selection_googleplay"),
                r.getString("hive_iap_market_selection_warning_msg"));
    }

    /**
     * Each argument is placed into the body exactly as given. The two paragraph parts are joined
     * by a single space inside one element, so they read as a single paragraph; if the second part
     * is empty, only a trailing space remains, and HTML rendering collapses it. Each link label
     * sits inside an anchor whose href carries its own fixed result value. Label and value are
     * therefore independent: renaming a label through resources never changes what that link
     * reports, and swapping the two anchors swaps both together.
     */
    private static String createHTMLSource(String title,
                                           String body_title,
                                           String body_text1,
                                           String body_text2,
                                           String e_market,
                                           String lg_market,
                                           String alert_msg) {
        // Each sheet sets a base root font size of 62.5% and then overrides it in size bands.
        // Landscape bands are keyed on viewport height and portrait bands on width. Above the last
        // band (720px tall in landscape, 640px wide in portrait) the base values apply. Every rem
        // size follows the root, and each band shrinks its pixel values by about the same ratio.
        // For example, the 360–374px landscape band sets 35.15%, and 35.15/62.5 ≈ 0.56; its top
        // padding falls from 228px to 128px, and 128/228 ≈ 0.56 too. Keeping both in step when
        // editing a band keeps the layout's proportions intact.
        return "<html lang=\"en\">\r\n" +
                "<head>\r\n" +
                "<meta charset=\"utf-8\" />\r\n" +
                "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=no;\" />\r\n" +
                "<meta name=\"format-detection\" content=\"telephone=no\" />\r\n" +
                "<style media=\"only screen and (orientation : landscape),(min-aspect-ratio: 13/9)\" >\r\n" +
                "@charset \"utf-8\";\r\n\r\n" +
                "/* Examplesoft HIVE Team. Author : Jane Doe 2015-06-12. Edit : Jane Doe 2015-06-12 */\r\n" +
                "html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n" +
                "body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://images.example/markup/img/2015/iap/l_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n\r\n" +
                "#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:228px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 60px 40px;background-size:140px 159px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://images.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 14px;padding:0 60px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 38px;padding:0 60px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n" +
                "#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 60px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 66px;}\r\n" +
                "#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n" +
                "#HIVEselectshop .select_shop a\t{width:25%;height:76px;display:block;float:left;margin-right:20px;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n\r\n" +
                "@media (max-height:319px)\t{\r\n" +
                "html\t{font-size:29.29%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:106px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 28px 18px;background-size:65px 74px;}\r\n" +
                "#HIVEselectshop h1\t{width:59px;height:10px;top:14px;right:14px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 6px;padding:0 28px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 17px;padding:0 28px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:28px;padding:7px 28px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 30px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:35px;margin-right:9px;line-height:35px;-webkit-border-radius:9px;border-radius:9px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-height:320px) and (max-height:345px)\t{\r\n" +
                "html\t{font-size:31.25%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:114px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 30px 20px;background-size:70px 79px;}\r\n" +
                "#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 7px;padding:0 30px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 19px;padding:0 30px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:30px;padding:8px 30px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 33px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:38px;margin-right:10px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-height:346px) and (max-height:359px)\t{\r\n" +
                "html\t{font-size:33.78%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:123px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 32px 21px;background-size:75px 85px;}\r\n" +
                "#HIVEselectshop h1\t{width:68px;height:11px;top:16px;right:16px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 7px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 20px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:32px;padding:8px 32px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 35px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:41px;margin-right:10px;line-height:41px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-height:360px) and (max-height:374px)\t{\r\n" +
                "html\t{font-size:35.15%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:128px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 33px 22px;background-size:78px 89px;}\r\n" +
                "#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 7px;padding:0 33px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 21px;padding:0 33px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:33px;padding:9px 33px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 37px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:42px;margin-right:11px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-height:375px) and (max-height:383px)\t{\r\n" +
                "html\t{font-size:36.62%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:133px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 35px 23px;background-size:82px 93px;}\r\n" +
                "#HIVEselectshop h1\t{width:73px;height:12px;top:17px;right:17px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 35px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 35px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:35px;padding:9px 35px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 38px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:44px;margin-right:11px;line-height:44px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-height:384px) and (max-height:399px)\t{\r\n" +
                "html\t{font-size:37.5%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:136px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 36px 24px;background-size:84px 95px;}\r\n" +
                "#HIVEselectshop h1\t{width:75px;height:13px;top:18px;right:18px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 36px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 36px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:36px;padding:9px 36px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 39px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:45px;margin-right:12px;line-height:45px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-height:400px) and (max-height:479px)\t{\r\n" +
                "html\t{font-size:39.06%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:142px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 37px 25px;background-size:87px 99px;}\r\n" +
                "#HIVEselectshop h1\t{width:78px;height:13px;top:18px;right:18px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 23px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:37px;padding:10px 37px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 41px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:47px;margin-right:12px;line-height:47px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-height:480px) and (max-height:599px)\t{\r\n" +
                "html\t{font-size:46.87%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:171px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 45px 30px;background-size:105px 119px;}\r\n" +
                "#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 10px;padding:0 45px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 28px;padding:0 45px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:45px;padding:12px 45px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 49px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:57px;margin-right:15px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-height:600px) and (max-height:719px)\t{\r\n" +
                "html\t{font-size:58.59%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:213px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 56px 37px;background-size:131px 149px;}\r\n" +
                "#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 13px;padding:0 56px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 35px;padding:0 56px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:56px;padding:15px 56px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 61px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:71px;margin-right:18px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n" +
                "}\r\n" +
                "</style>\r\n" +
                "<style media=\"only screen and (orientation : portrait),(max-aspect-ratio: 13/9)\" >\r\n" +
                "@charset \"utf-8\";\r\n\r\n" +
                "/* Examplesoft HIVE Team. Author : Jane Doe 2015-06-12. Edit : Jane Doe 2015-06-12 */\r\n" +
                "html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n" +
                "body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://images.example/markup/img/2015/iap/p_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n\r\n" +
                "#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:344px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 70px 66px;background-size:194px 219px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://images.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 16px;padding:0 58px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 78px;padding:0 58px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n" +
                "#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 40px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 70px;}\r\n" +
                "#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n" +
                "#HIVEselectshop .select_shop a\t{width:48%;height:76px;display:block;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n" +
                "#HIVEselectshop .select_shop a:nth-child(1)\t{float:left;}\r\n" +
                "#HIVEselectshop .select_shop a:nth-child(2)\t{float:right;}\r\n\r\n" +
                "@media (max-width:359px) {\r\n" +
                "html\t{font-size:31.25%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:172px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 35px 33px;background-size:97px 109px;}\r\n" +
                "#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 29px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 39px;padding:0 29px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:30px;padding:8px 20px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 35px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:38px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-width:360px) and (max-width:413px)    {\r\n" +
                "html\t{font-size:35.16%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:193px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 39px 37px;background-size:109px 123px;}\r\n" +
                "#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 9px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 43px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:33px;padding:9px 22px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 39px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:42px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-width:414px) and (max-width:479px)    {\r\n" +
                "html\t{font-size:40.43%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:222px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 45px 42px;background-size:125px 141px;}\r\n" +
                "#HIVEselectshop h1\t{width:81px;height:14px;top:19px;right:19px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 10px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 50px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:38px;padding:10px 25px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 45px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:49px;line-height:49px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-width:480px) and (max-width:599px)    {\r\n" +
                "html\t{font-size:46.88%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:258px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 52px 49px;background-size:145px 164px;}\r\n" +
                "#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 12px;padding:0 43px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 58px;padding:0 43px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:45px;padding:12px 30px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 52px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:57px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n" +
                "}\r\n\r\n" +
                "@media (min-width:600px) and (max-width:639px)    {\r\n" +
                "html\t{font-size:58.59%;}\r\n\r\n" +
                "#HIVEselectshop\t{padding:322px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 65px 61px;background-size:181px 205px;}\r\n" +
                "#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 15px;padding:0 54px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 73px;padding:0 54px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:56px;padding:15px 37px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 65px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:71px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n" +
                "}\r\n" +
                "</style>\r\n" +
                "<title> HIVE </title>\r\n" +
                "</head>\r\n\r\n" +
                "<body>\r\n" +
                "<div id=\"HIVEselectshop\">\r\n\t" +
                "<h1>HIVE</h1>\r\n\t" +
                "<h2>" + body_title + "</h2>\r\n\t" +
                "<p class=\"inform\">" + body_text1 + " " + body_text2 + "</p>\r\n\t" +
                "<div class=\"select_shop\">\r\n\t\t" +
                "<a href=\"c2s://marketSelectResult?result=lebi\">" + e_market + "</a>\r\n\t\t" +
                "<a href=\"c2s://marketSelectResult?result=google\">" + lg_market + "</a>\r\n\t" +
                "</div>\r\n\t" +
                "<p class=\"notice\">" + alert_msg + "</p>\r\n" +
                "</div>\r\n" +
                "</body>\r\n" +
                "</html>";
    }
}

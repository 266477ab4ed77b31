/*
 * Copies values kept by an older set of property stores into the current Property store, once per
 * install, and then records that the copy is done. The work runs in three stages, each with its
 * own static loader: ModuleDataProperties, ActiveUserProperties, then PropertyUtil. Each non-empty
 * value is copied as is or translated to the new format, and only the analytics id goes to a
 * separate PropertyManager file. If the first or second stage throws, the method returns false
 * without setting the completion flag, so a later call repeats everything. If the third stage
 * throws, the error is only printed and the flag is still set.
 */
package com.daldavel.module.adapter;

import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.activeuser.ActiveUserProperties;
import com.daldavel.module.manager.ModuleDataProperties;
import com.daldavel.module.push.PropertyUtil;
import com.galvivo.HiveActivity;
import com.galvivo.auth.AuthKeys;
import com.galvivo.base.Property;
import com.galvivo.core.PropertyManager;
import com.galvivo.push.PushKeys;
import com.galvivo.social.SocialKeys;

import org.json.JSONObject;

/**
 * Holds no fields besides the singleton, so all migration state lives in the external stores it
 * reads and writes.
 */
public class ModuleC2SAdapter {
    /**
     * Created eagerly when the class loads; the instance carries no data, so sharing it across
     * callers needs no locking here.
     */
    private static ModuleC2SAdapter instance = new ModuleC2SAdapter();

    /**
     * Always returns the same eagerly built instance, never null.
     */
    public static ModuleC2SAdapter getInstance() {
        return instance;
    }

    /**
     * Returns true when an earlier run already finished or this run reaches the end, and false
     * when the first or second stage throws. Later writes win over earlier ones for the same key:
     * the referrer and DID read in stage one are replaced when stage two holds a non-empty value
     * for them.
     */
    private boolean internalMigrateSdkv1PropData() {
        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData");

        // Any non-empty value counts as done, not only the "true" written at the end, so a run
        // that already set the flag is skipped before any store is loaded.
        String completion = Property.Companion.getINSTANCE().getValue(AuthKeys.INSTANCE.getMIGRATION_COMPLETION());
        if (!TextUtils.isEmpty(completion)) {
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, already completed migration");
            return true;
        }

        String strResult;
        try {
            // The context has to be set before loadProperties, which reads the old module store;
            // every getProperty call below reads from that loaded data.
            ModuleDataProperties.setContext(HiveActivity.INSTANCE.getRecentActivity());
            ModuleDataProperties.loadProperties();

            // commonAnalyticsId
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, commonAnalyticsId");
            strResult = ModuleDataProperties.getProperty("common.analytics_id");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - Analytic Id : " + strResult);
                // Unlike every other value here, the analytics id goes into the
                // "hivecoreconfig.dat" file through PropertyManager, under its own key, rather
                // than into the shared Property store.
                PropertyManager.INSTANCE.getInstance("hivecoreconfig.dat").set(
                        "coreconfig.hive_analytics_id",
                        strResult
                );
            }

            // referrerData
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, referrerData");
            strResult = ModuleDataProperties.getProperty("referrerData");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - referrer : " + strResult);
                // This referrer can be overwritten in stage two when the active-user store also
                // holds a non-empty "referrer".
                Property.Companion.getINSTANCE().setValue("auth.referrer", strResult, Property.PropertySaveOption.SaveEmptyString);
            }

            // cookieTypePropData
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, cookieTypePropData");
            strResult = ModuleDataProperties.getProperty("cookieTypePropData");
            if (!TextUtils.isEmpty(strResult)) {
                // A nested try, so a blob that is not valid JSON only skips these two keys; the
                // stage carries on with the next blob and does not return false.
                try {
                    JSONObject cookieData = new JSONObject(strResult);

                    // The has checks mean a key missing from the blob leaves any value already in
                    // the new store untouched, instead of writing an empty string over it.
                    if (cookieData.has("peppermint")) {
                        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropData) - peppermint");
                        Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getPEPPERMINT(),
                                cookieData.optString("peppermint"), Property.PropertySaveOption.SaveEmptyString);
                    }
                    if (cookieData.has("peppermint_guest")) {
                        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropData) - peppermint_guest");
                        Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getPEPPERMINT_GUEST(),
                                cookieData.optString("peppermint_guest"), Property.PropertySaveOption.SaveEmptyString);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            // cookieTypePropDataForPeppermint
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, cookieTypePropDataFromPeppermint");
            // Runs after the first blob and writes the same two keys, so when both blobs hold
            // "peppermint", the value from this blob is the one kept.
            strResult = ModuleDataProperties.getProperty("cookieTypePropDataForPeppermint");
            if (!TextUtils.isEmpty(strResult)) {
                try {
                    JSONObject cookieData = new JSONObject(strResult);

                    if (cookieData.has("peppermint")) {
                        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropDataForPeppermint) - peppermint");
                        Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getPEPPERMINT(),
                                cookieData.optString("peppermint"), Property.PropertySaveOption.SaveEmptyString);
                    }
                    if (cookieData.has("peppermint_guest")) {
                        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropDataForPeppermint) - peppermint_guest");
                        Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getPEPPERMINT_GUEST(),
                                cookieData.optString("peppermint_guest"), Property.PropertySaveOption.SaveEmptyString);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            // didData
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, didData");
            // Stage one's DID; it stays only if the DID lookup near the end of stage two comes
            // back empty.
            strResult = ModuleDataProperties.getProperty("did_data");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - DID : " + strResult);
                Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getDID(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            // Calls getApplicationContext on the recent activity, so a null activity throws here
            // and this stage returns false.
            ActiveUserProperties.loadProperties(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext());

            // agreementVersion
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementVersion");
            strResult = ActiveUserProperties.getProperty("agreement_version");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersion : " + strResult);
                Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_VERSION(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }

            // agreementVersionData
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementVersionData");
            strResult = ActiveUserProperties.getProperty("agreement_version_data");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersionData : " + strResult);
                Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_SCHEME_DATA(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }

            // agreementSmsProperty
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementSmsProperty");
            strResult = ActiveUserProperties.getProperty("agreement_sms_property");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementSmsProperty : " + strResult);
                Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_EX_STATE(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }

            // agreementExSchemeData
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementExSchemeData");
            strResult = ActiveUserProperties.getProperty("agreement_ex_scheme_data");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementExSchemeData : " + strResult);
                Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_EX_SCHEME_DATA(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }

            // sendreferrer
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, sendreferrer");
            strResult = ActiveUserProperties.getProperty("send_referrer");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - sendreferrer : " + strResult);
                // Only the exact string "Y" sets the flag; "N", "y" or any other value leaves the
                // key as it is, never writing "false".
                if (strResult.equals("Y")) {
                    Property.Companion.getINSTANCE().setValue("auth.is_sent_referrer", "true", Property.PropertySaveOption.SaveEmptyString);
                }
            }

            // referrer
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, referrerActiveUser");
            strResult = ActiveUserProperties.getProperty("referrer");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - referrerActiveUser : " + strResult);
                // Overwrites the referrer stage one may have written; for example, "abc" from
                // stage one followed by "xyz" here leaves "xyz".
                Property.Companion.getINSTANCE().setValue("auth.referrer", strResult, Property.PropertySaveOption.SaveEmptyString);
            }

            // userinfoAgreePrivacy
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, userinfoAgreePrivacy");
            strResult = ActiveUserProperties.getProperty("userinfo_agree_privacy");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - userinfoAgreePrivacy : " + strResult);
                // Maps two exact, case-sensitive strings to the new constants; a value such as
                // "agree" or "DENY" is logged and then skipped.
                if (strResult.equals("AGREE")) {
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_PRIVACY_STATE(), AuthKeys.INSTANCE.getAGREEMENT_PRIVACY_VALUE_AGREE(), Property.PropertySaveOption.SaveEmptyString);
                } else if (strResult.equals("COMPLETED")) {
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_PRIVACY_STATE(), AuthKeys.INSTANCE.getAGREEMENT_PRIVACY_VALUE_COMPLETED(), Property.PropertySaveOption.SaveEmptyString);
                }
            }

            // downloadcheckAppVer
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, downloadcheckAppVer");
            strResult = ActiveUserProperties.getProperty("downloadcheck_app_ver");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - downloadcheckAppVer : " + strResult);
                Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getDOWNLOAD_CHECK_APP_VERSION(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }

            // agreementLogProperty
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, migrateSdkv1PropData");
            strResult = ActiveUserProperties.getProperty("agreement_log_property");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementLogProperty : " + strResult);
                // Same pattern as the privacy state: only the two known strings map to the new
                // constants, and anything else writes nothing.
                if (strResult.equals("agreement_log_sending")) {
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_LOG_PROPERTY(), AuthKeys.INSTANCE.getAGREEMENT_LOG_VALUE_SENDING(), Property.PropertySaveOption.SaveEmptyString);
                } else if (strResult.equals("agreement_log_completed")) {
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_LOG_PROPERTY(), AuthKeys.INSTANCE.getAGREEMENT_LOG_VALUE_COMPLETED(), Property.PropertySaveOption.SaveEmptyString);
                }
            }

            // permissionCheck
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, permissionCheck");
            strResult = ActiveUserProperties.getProperty("permission_check");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionCheck : " + strResult);
                // The old value itself is dropped: any non-empty string, even "N", becomes "true"
                // for the view-page-shown key.
                Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getPERMISSION_VIEW_PAGE_SHOWN(), "true", Property.PropertySaveOption.SaveEmptyString);
            }

            // checkPermissionData
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, checkPermissionData");
            strResult = ActiveUserProperties.getProperty("check_permission_data");
            if (!TextUtils.isEmpty(strResult)) {
                // Unlike permission_check above, only this exact string sets the flag; the log
                // line is inside the check, so other values are not logged at all.
                if (strResult.equals("check_permission_checked")) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - checkPermissionData : " + strResult);
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getIS_CHECKED_PERMISSION(), "true", Property.PropertySaveOption.SaveEmptyString);
                }
            }

            // agreementCountryVersionWithVid
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementCountryVersionWithVid");
            strResult = ActiveUserProperties.getProperty("agreement_country_version_with_vid");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementCountryVersionWithVid : " + strResult);
                Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_COUNTRY_VERSION_WITH_VID(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }

            // permissionViewDataShown
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, permissionViewDataShown");
            strResult = ActiveUserProperties.getProperty("permission_view_data_shown");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionViewDataShown : " + strResult);
                // Like permission_check, any non-empty stored value is turned into "true".
                Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getPERMISSION_VIEW_DATA_SHOWN(), "true", Property.PropertySaveOption.SaveEmptyString);
            }

            // did_data
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, auDidData");
            // DID is read through a separate getter that takes the context, not through
            // getProperty; a non-empty result replaces the DID written in stage one.
            strResult = ActiveUserProperties.getDIDProperty(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext(), "did_data");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - DID : " + strResult);
                Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getDID(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            // Called only for its side effect and its return value is ignored; it must run before
            // loadProperty so the push store is read with this context.
            PropertyUtil.getInstance(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext());
            PropertyUtil.loadProperty();

            // FCM_REG_ID
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, fcmRegistrationId");
            strResult = PropertyUtil.getProperty("FCM_REG_ID");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - fcmRegistrationId : " + strResult);
                Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getREGID_FCM(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }

            // AmazonPushRegId
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, amazonRegistrationId");
            strResult = PropertyUtil.getProperty("AmazonPushRegId");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - amazonRegistrationId : " + strResult);
                Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getREGID_AMAZON(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }

            // isPush
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, usePush");
            strResult = PropertyUtil.getProperty("isPush");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePush : " + strResult);
                // Any value other than "0" or "2" counts as on: "1" or "3" give "1", while "0" and
                // "2" give "0". The same rule is used for sound and vibration below.
                if (!strResult.equals("0") && !strResult.equals("2")) {
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_PUSH(), "1", Property.PropertySaveOption.SaveEmptyString);
                } else {
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_PUSH(), "0", Property.PropertySaveOption.SaveEmptyString);
                }
            }

            // isSound
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, push sound");
            strResult = PropertyUtil.getProperty("isSound");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePushSound : " + strResult);
                // Same mapping as push use: "0" and "2" become "0", and every other non-empty
                // value becomes "1".
                if (!strResult.equals("0") && !strResult.equals("2")) {
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_SOUND(), "1", Property.PropertySaveOption.SaveEmptyString);
                } else {
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_SOUND(), "0", Property.PropertySaveOption.SaveEmptyString);
                }
            }

            // isVib
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, push vib");
            strResult = PropertyUtil.getProperty("isVib");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePushVib : " + strResult);
                // Same mapping again, written to the vibration key.
                if (!strResult.equals("0") && !strResult.equals("2")) {
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_VIB(), "1", Property.PropertySaveOption.SaveEmptyString);
                } else {
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_VIB(), "0", Property.PropertySaveOption.SaveEmptyString);
                }
            }

            // isAgreeNotice
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, pushNotice");
            strResult = PropertyUtil.getProperty("isAgreeNotice");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - pushNotice : " + strResult);
                // A different rule from the three above: only "1" gives "true", so "2" or "3" give
                // "false" here, whereas for push use "3" would give "1".
                if (strResult.equals("1")) {
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_AGREE_NOTICE(), "true", Property.PropertySaveOption.SaveEmptyString);
                } else {
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_AGREE_NOTICE(), "false", Property.PropertySaveOption.SaveEmptyString);
                }
            }

            // isAgreeNight
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, pushNight");
            strResult = PropertyUtil.getProperty("isAgreeNight");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - pushNight : " + strResult);
                // Same rule as notice agreement: "1" gives "true", and any other non-empty value
                // gives "false".
                if (strResult.equals("1")) {
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_AGREE_NIGHT(), "true", Property.PropertySaveOption.SaveEmptyString);
                } else {
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_AGREE_NIGHT(), "false", Property.PropertySaveOption.SaveEmptyString);
                }
            }

            // isOperation
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, localOperation");
            strResult = PropertyUtil.getProperty("isOperation");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - localOperation : " + strResult);
                // Copied verbatim with no mapping, so the new key holds whatever string the old
                // store had, such as "0" or "1".
                Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_LOCAL_ENABLED_ON_RUNNING(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }

            // isGCMOperation
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, remoteOperation");
            strResult = PropertyUtil.getProperty("isGCMOperation");
            if (!TextUtils.isEmpty(strResult)) {
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - remoteOperation : " + strResult);
                // Copied verbatim like the local flag, with no check on what the string contains.
                Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_REMOTE_ENABLED_ON_RUNNING(), strResult, Property.PropertySaveOption.SaveEmptyString);
            }

        } catch (Exception e) {
            // Unlike the first two stages, there is no return false here. Control falls through
            // and the completion flag is set, so push values left uncopied when the error hit are
            // never retried.
            e.printStackTrace();
        }

        // Written last, so it is only reached once stages one and two finished without throwing;
        // from then on the check at the top returns true at once.
        Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getMIGRATION_COMPLETION(), "true", Property.PropertySaveOption.SaveEmptyString);
        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, sdk v1 migration process over");
        return true;
    }

    /**
     * The public entry point; it only delegates, so callers get the same true or false and the
     * same run-once behaviour.
     */
    public boolean migrateSdkv1PropData() {
        return internalMigrateSdkv1PropData();
    }
}

/*
 * Builds a full-screen permission explanation popup from the permissions in
 * CheckPermission.shouldShowRationalePermissions. On construction each permission is mapped to a
 * platform permission group name, and the names are deduplicated into permissionList. Only when a
 * finish listener is given does it inflate the popup into the activity and render one row per
 * group, each with a localized title and description. The OK button and the back key both just
 * notify that listener. Layouts, views and strings are all looked up by name through
 * getIdentifier, so those names must exist in the host package.
 */
package com.galvivo.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PermissionGroupInfo
import android.content.pm.PermissionInfo
import android.content.res.Resources
import android.text.Html
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.Permission.PermissionCategory
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

@Deprecated("4.16.2, GCPSDK4-906")
class CheckPermissionLayoutV2 @JvmOverloads constructor(
  private val activity: Activity,
  private val finishedListener: OnFinishedListener? = null
) : RelativeLayout(activity) {
  /**
   * Holds the deduplicated group names that resetUI renders; it is read-only from outside and
   * replaced on each group scan, so a reference taken earlier may point to a stale list.
   */
  var permissionList: ArrayList<String> = ArrayList()
    private set
  /**
   * Receives the single entry "Common" whenever at least one group was found, and stays empty
   * otherwise.
   */
  var commonList: ArrayList<String> = ArrayList()
    private set

  /**
   * Keeps the rows inflated by the last resetUI call so the next call can empty them before
   * building new ones.
   */
  private var rowList: ArrayList<LinearLayout> = ArrayList()
  /**
   * Application context used only by the Resources overloads to resolve identifiers.
   */
  private val mContext: Context = activity.applicationContext

  /**
   * Assigned only in resetUI; reading either view before resetUI has run throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var permissionLayoutContentView: LinearLayout
  private lateinit var permissionLayoutButtonOK: TextView
  /**
   * Stays null when no listener was given, in which case release does nothing.
   */
  private var rootView: RelativeLayout? = null

  init {
    if (finishedListener != null) {
      // getIdentifier returns 0 for a name it cannot find, and inflate then throws
      // Resources.NotFoundException.
      val uiLayoutId = context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName)
      // With a non-null root, inflate attaches the layout to this view and returns the root, so
      // rootView is this view itself, which then becomes the activity content.
      rootView = inflate(activity, uiLayoutId, this) as RelativeLayout
      activity.setContentView(rootView)
    }
    // The groups must be computed before resetUI, because the rows are built from permissionList.
    checkPermissionGroupAndroidQ(activity)

    if (finishedListener != null) {
      rowList = ArrayList()
      resetUI()
    }
  }

  /**
   * Resolves groups through PackageManager and keeps only the groups named below; unlike the
   * Android Q variant, it appends to commonList instead of replacing it.
   */
  private fun checkPermissionGroup(context: Context) {
    permissionList.clear()
    try {
      val shouldShowRationalePermissions = CheckPermission.shouldShowRationalePermissions
      for (permission in shouldShowRationalePermissions) {
        try {
          // Unknown permission names throw NameNotFoundException, which the inner catch logs so
          // that the loop goes on with the next name.
          val permissionInfo: PermissionInfo = activity.packageManager.getPermissionInfo(permission, 0)
          permissionInfo.group?.let { permissionGroup ->
            val group: PermissionGroupInfo = activity.packageManager.getPermissionGroupInfo(permissionGroup, 0)
            group.name?.let { groupName ->
              when (groupName) {
                Manifest.permission_group.CONTACTS,
                Manifest.permission_group.PHONE,
                Manifest.permission_group.CALENDAR,
                Manifest.permission_group.CAMERA,
                Manifest.permission_group.SENSORS,
                Manifest.permission_group.LOCATION,
                Manifest.permission_group.STORAGE,
                Manifest.permission_group.MICROPHONE,
                Manifest.permission_group.SMS -> permissionList.add(groupName)
              }
            }
          }
        } catch (e: Exception) {
          LoggerImpl.w("$TAG $permission Exception : $e")
        }
      }
    } catch (e: Exception) {
      LoggerImpl.w("$TAG $e")
    }
//    remove duplicate
    val set: MutableSet<String> = HashSet(permissionList)
    // A HashSet drops repeats but not their order, so rows appear in hash order. For example,
    // ACCESS_FINE_LOCATION plus ACCESS_COARSE_LOCATION leave just one LOCATION entry.
    permissionList.clear()
    permissionList.addAll(set)
    if (permissionList.size > 0) commonList.add("Common")
  }

  /**
   * Maps permissions through the fixed table in getOldPermissionGroup instead of asking
   * PackageManager, so the result does not depend on how the device groups permissions.
   */
  private fun checkPermissionGroupAndroidQ(context: Context) {
    // A fresh list replaces any earlier result rather than clearing it in place.
    permissionList = ArrayList()
    try {
      val permissions = CheckPermission.shouldShowRationalePermissions
      for (permission in permissions) {
        val permissionGroup = getOldPermissionGroup(permission)
        // A blank result means the permission is not in the table, and it is left out.
        if (permissionGroup.isNotBlank()) {
          permissionList.add(permissionGroup)
        }
      }
    } catch (exception: Exception) {
      LoggerImpl.w("checkPermissionGroupAndroidQ exception: ${exception.message}")
    }

//  remove duplicate
    val set: MutableSet<String> = HashSet(permissionList)
    // Deduplication here works as in checkPermissionGroup. For example, SEND_SMS and READ_SMS both
    // map to SMS and end up as a single entry.
    permissionList.clear()
    permissionList.addAll(set)
    if (permissionList.size > 0) {
      // commonList is replaced only when groups exist; with none, it keeps whatever it already
      // held, which is empty at construction.
      commonList = ArrayList()
      commonList.add("Common")
    }
  }

  /**
   * Returns a Manifest.permission_group constant for each permission it knows, and an empty string
   * otherwise. Some names are matched as literal strings, and USE_BIOMETRIC and USE_FINGERPRINT
   * map to SENSORS.
   */
  private fun getOldPermissionGroup(permission: String): String {
    return when (permission) {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION -> Manifest.permission_group.LOCATION
      Manifest.permission.GET_ACCOUNTS -> Manifest.permission_group.CONTACTS
      Manifest.permission.USE_SIP,
      Manifest.permission.READ_PHONE_STATE -> Manifest.permission_group.PHONE
      Manifest.permission.SEND_SMS,
      Manifest.permission.RECEIVE_SMS,
      Manifest.permission.RECEIVE_MMS,
      Manifest.permission.READ_SMS,
      Manifest.permission.RECEIVE_WAP_PUSH,
      "android.permission.READ_CELL_BROADCASTS" -> Manifest.permission_group.SMS
      Manifest.permission.CAMERA -> Manifest.permission_group.CAMERA
      "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
      "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
      Manifest.permission.ANSWER_PHONE_CALLS,
      Manifest.permission.CALL_PHONE,
      Manifest.permission.READ_PHONE_NUMBERS,
      Manifest.permission.ACCEPT_HANDOVER -> Manifest.permission_group.PHONE
      Manifest.permission.READ_CALENDAR,
      Manifest.permission.WRITE_CALENDAR -> Manifest.permission_group.CALENDAR
      Manifest.permission.BODY_SENSORS,
      Manifest.permission.USE_BIOMETRIC,
      Manifest.permission.USE_FINGERPRINT -> Manifest.permission_group.SENSORS
      Manifest.permission.READ_CONTACTS,
      Manifest.permission.WRITE_CONTACTS -> Manifest.permission_group.CONTACTS
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE -> Manifest.permission_group.STORAGE
      Manifest.permission.RECORD_AUDIO -> Manifest.permission_group.MICROPHONE
      else -> ""
    }
  }

  /**
   * Finds the content container and the OK button in the inflated popup and wires the button to
   * finish. It then rebuilds one row per group whose title and description are both non-blank, so
   * it must run after the popup layout is attached to this view.
   */
  private fun resetUI() {
    val contentResource = context.resources.getIdentifier("hive_permission_scroll_content_linear", "id", context.packageName)
    permissionLayoutContentView = findViewById<View>(contentResource) as LinearLayout

    val resourceOK = context.resources.getIdentifier("hive_permission_dialog_main_button", "id", context.packageName)
    permissionLayoutButtonOK = findViewById<View>(resourceOK) as TextView
    permissionLayoutButtonOK.setTouchEffect {
      finish()
    }

    // Each earlier row is emptied of its children before the list forgets it.
    for (view in rowList) view.removeAllViews()
    rowList.clear()

    val size = permissionList.size
    for (index in 0 until size) {
      // Rows need both strings; CONTACTS always yields blanks, and so does any group whose string
      // resource is missing.
      if (getContentsStr(permissionList[index], 0).isBlank() ||
        getContentsStr(permissionList[index], 1).isBlank()
      ) continue

      val contentViewId = context.resources.getIdentifier("hive_permission_content", "layout", context.packageName)
      // Inflated without a parent, so the row is attached only by the addView call below.
      val row = inflate(activity, contentViewId, null) as LinearLayout
      val contentViewStringTextViewId = context.resources.getIdentifier("hive_permission_string_text_view", "id", context.packageName)
      val textStringView = row.findViewById<View>(contentViewStringTextViewId) as TextView

      val title = getContentsStr(permissionList[index], 0)
      val description = getContentsStr(permissionList[index], 1)

      // Dark text is used for the HiveLight theme and white otherwise, with the title in bold, a
      // line break and then the description. The strings are placed into the HTML unescaped, so
      // any markup they contain is interpreted.
      val resultString = "<font face='sans-serif' color='" +
          (if (Configuration.hiveTheme == HiveTheme.HiveLight) "#2d3137" else "#ffffff") +
      "'> <b> $title </b></font>" +
          " <br> $description"

      textStringView.text = Html.fromHtml(resultString, Html.FROM_HTML_MODE_LEGACY)

      // Compares against the last index of permissionList, not the last row added. If the final
      // group is skipped, no row gets the zeroed margins.
      if (index == size - 1) (textStringView.layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, 0, 0)

      rowList.add(row)
      permissionLayoutContentView.addView(row)
    }

    // The message view depends on permissionList being non-empty, even when every row was skipped.
    if (size > 0) {
      val uiTextView = findViewById<View>(context.resources.getIdentifier("hive_permission_dialog_message", "id", context.packageName)) as TextView
      uiTextView.visibility = VISIBLE
    }

    permissionLayoutButtonOK.let { v ->
      v.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
          // The listener unregisters itself on the first global layout pass, so it runs only once.
          permissionLayoutButtonOK.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
      })
    }
  }

  /**
   * Only notifies the listener; removing the views is left to release or the listener.
   */
  fun finish() {
    finishedListener?.onFinished()
  }

  /**
   * CALENDAR, SENSORS, SMS, unknown names and null all map to Other, and "Common" matches the
   * entry that the group scans put into commonList.
   */
  fun getPermissionViewCategory(permissionName: String?): PermissionCategory {
    return if (permissionName != null) {
      when (permissionName) {
        Manifest.permission_group.CONTACTS -> PermissionCategory.Contacts
        Manifest.permission_group.PHONE -> PermissionCategory.Phone
        Manifest.permission_group.CAMERA -> PermissionCategory.Camera
        Manifest.permission_group.LOCATION -> PermissionCategory.Location
        Manifest.permission_group.STORAGE -> PermissionCategory.Storage
        Manifest.permission_group.MICROPHONE -> PermissionCategory.Microphone
        "Common" -> PermissionCategory.Common
        else -> PermissionCategory.Other
      }
    } else PermissionCategory.Other
  }

  /**
   * Permission dialog title [string] resource
   */
  fun getTitleStr(): String = Resource.getString("hive_permission_ui_title") ?: ""

  /**
   * Permission dialog commonName / common desc [string] resource
   *
   * @param commonName commonName
   */
  fun getCommonContentsStr(commonName: String, index: Int): String {
    // Index 0 returns the title and index 1 the description; any other index throws
    // IndexOutOfBoundsException. Any name other than "Common" yields an empty string.
    val returnStr: ArrayList<String?> = ArrayList()

    var title = ""
    var description = ""

    if (commonName == "Common") {

      title = Resource.getString("hive_permission_common_title") ?: ""
      description = Resource.getString("hive_permission_common_desc") ?: ""
    }
    returnStr.add(title)
    returnStr.add(description)

    return returnStr[index].toString()
  }

  /**
   * Permission dialog content title / desc [string] resource
   *
   * @param groupName group name (e.g. PHONE, CALENDAR ..)
   */
  fun getContentsStr(groupName: String, index: Int): String {
    // Works like getCommonContentsStr: CONTACTS and unlisted groups give empty strings, and a
    // missing resource also becomes "" through the elvis fallback.
    val returnStr: ArrayList<String?> = ArrayList()

    var title = ""
    var description = ""

    when (groupName) {
      Manifest.permission_group.CONTACTS -> {}
      Manifest.permission_group.PHONE -> {
        title = Resource.getString("hive_permission_phone_title") ?: ""
        description = Resource.getString("hive_permission_phone_desc") ?: ""
      }
      Manifest.permission_group.CALENDAR -> {
        title = Resource.getString("hive_permission_calendar_title") ?: ""
        description = Resource.getString("hive_permission_calendar_desc") ?: ""
      }
      Manifest.permission_group.CAMERA -> {
        title = Resource.getString("hive_permission_camera_title") ?: ""
        description = Resource.getString("hive_permission_camera_desc") ?: ""
      }
      Manifest.permission_group.SENSORS -> {
        title = Resource.getString("hive_permission_sensors_title") ?: ""
        description = Resource.getString("hive_permission_sensors_desc") ?: ""
      }
      Manifest.permission_group.LOCATION -> {
        title = Resource.getString("hive_permission_location_title") ?: ""
        description = Resource.getString("hive_permission_location_desc") ?: ""
      }
      Manifest.permission_group.STORAGE -> {
        title = Resource.getString("hive_permission_storage_title") ?: ""
        description = Resource.getString("hive_permission_storage_desc") ?: ""
      }
      Manifest.permission_group.MICROPHONE -> {
        title = Resource.getString("hive_permission_microphone_title") ?: ""
        description = Resource.getString("hive_permission_microphone_desc") ?: ""
      }
      Manifest.permission_group.SMS -> {
        title = Resource.getString("hive_permission_sms_title") ?: ""
        description = Resource.getString("hive_permission_sms_desc") ?: ""
      }
    }

    returnStr.add(title)
    returnStr.add(description)

    return returnStr[index].toString()
  }

  /**
   * The back key has the same effect as the OK button.
   */
  fun onBackKeyDown() {
    finish()
  }

  /**
   * Rebuilds the popup so that layouts and strings are reloaded for the new configuration.
   * permissionList is reused rather than recomputed.
   */
  override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
    super.onConfigurationChanged(newConfig)
    rootView?.removeAllViews()
    val uiLayoutId = context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName)
    rootView = inflate(activity, uiLayoutId, this) as RelativeLayout
    activity.setContentView(rootView)
    resetUI()
  }

  /**
   * Clears the popup's children; it does nothing if no listener was given at construction.
   */
  fun release() {
    rootView?.removeAllViews()
  }

  /**
   * Permission dialog title [string] resource
   */
  fun getTitleStr(res: Resources): String {
    // The identifier comes from the application context, but the text is read from the given
    // Resources, so a caller can pass Resources with another configuration. An id of 0 makes
    // getString throw Resources.NotFoundException.
    val resourceId = mContext.resources.getIdentifier("hive_permission_ui_title", "string", mContext.packageName)
    return res.getString(resourceId)
  }

  /**
   * Permission dialog commonName / common desc [string] resource
   *
   * @param commonName commonName
   */
  fun getCommonContentsStr(res: Resources, commonName: String, index: Int): String {
    val returnStr: ArrayList<String?> = ArrayList()

    var title = ""
    var description = ""

    if (commonName == "Common") {
      // Resolves the id through the view's own context rather than mContext; both use the same
      // package name.
      var resourceId = context.resources.getIdentifier("hive_permission_common_title", "string", context.packageName)
      title = res.getString(resourceId)

      resourceId = context.resources.getIdentifier("hive_permission_common_desc", "string", context.packageName)
      description = res.getString(resourceId)
    }
    returnStr.add(title)
    returnStr.add(description)

    return returnStr[index].toString()
  }

  /**
   * Permission dialog content title / desc [string] resource
   *
   * @param groupName group name (e.g. PHONE, CALENDAR ..)
   */
  fun getContentsStr(res: Resources, groupName: String, index: Int): String {
    // Same mapping as the single-argument getContentsStr, except that a missing string throws
    // instead of falling back to "".
    val returnStr: ArrayList<String?> = ArrayList()

    var title = ""
    var description = ""

    when (groupName) {
      Manifest.permission_group.CONTACTS -> {}
      Manifest.permission_group.PHONE -> {
        var resourceId = mContext.resources.getIdentifier("hive_permission_phone_title", "string", mContext.packageName)
        title = res.getString(resourceId)

        resourceId = mContext.resources.getIdentifier("hive_permission_phone_desc", "string", mContext.packageName)
        description = res.getString(resourceId)
      }
      Manifest.permission_group.CALENDAR -> {
        var resourceId = mContext.resources.getIdentifier("hive_permission_calendar_title", "string", mContext.packageName)
        title = res.getString(resourceId)

        resourceId = mContext.resources.getIdentifier("hive_permission_calendar_desc", "string", mContext.packageName)
        description = res.getString(resourceId)
      }
      Manifest.permission_group.CAMERA -> {
        var resourceId = mContext.resources.getIdentifier("hive_permission_camera_title", "string", mContext.packageName)
        title = res.getString(resourceId)

        resourceId = mContext.resources.getIdentifier("hive_permission_camera_desc", "string", mContext.packageName)
        description = res.getString(resourceId)
      }
      Manifest.permission_group.SENSORS -> {
        var resourceId = mContext.resources.getIdentifier("hive_permission_sensors_title", "string", mContext.packageName)
        title = res.getString(resourceId)

        resourceId = mContext.resources.getIdentifier("hive_permission_sensors_desc", "string", mContext.packageName)
        description = res.getString(resourceId)
      }
      Manifest.permission_group.LOCATION -> {
        var resourceId = mContext.resources.getIdentifier("hive_permission_location_title", "string", mContext.packageName)
        title = res.getString(resourceId)

        resourceId = mContext.resources.getIdentifier("hive_permission_location_desc", "string", mContext.packageName)
        description = res.getString(resourceId)
      }
      Manifest.permission_group.STORAGE -> {
        var resourceId = mContext.resources.getIdentifier("hive_permission_storage_title", "string", mContext.packageName)
        title = res.getString(resourceId)

        resourceId = mContext.resources.getIdentifier("hive_permission_storage_desc", "string", mContext.packageName)
        description = res.getString(resourceId)
      }
      Manifest.permission_group.MICROPHONE -> {
        var resourceId = mContext.resources.getIdentifier("hive_permission_microphone_title", "string", mContext.packageName)
        title = res.getString(resourceId)

        resourceId = mContext.resources.getIdentifier("hive_permission_microphone_desc", "string", mContext.packageName)
        description = res.getString(resourceId)
      }
      Manifest.permission_group.SMS -> {
        var resourceId = mContext.resources.getIdentifier("hive_permission_sms_title", "string", mContext.packageName)
        title = res.getString(resourceId)

        resourceId = mContext.resources.getIdentifier("hive_permission_sms_desc", "string", mContext.packageName)
        description = res.getString(resourceId)
      }
    }
    returnStr.add(title)
    returnStr.add(description)

    return returnStr[index].toString()
  }

  /**
   * As a fun interface it can be passed as a lambda.
   */
  fun interface OnFinishedListener {
    fun onFinished()
  }

  companion object {
    /**
     * The class name in brackets, used as a prefix for log messages.
     */
    private val TAG = "[${CheckPermissionLayoutV2::class.java.simpleName}]"
  }
}

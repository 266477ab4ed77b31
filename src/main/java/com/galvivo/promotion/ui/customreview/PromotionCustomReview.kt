/*
 * Shows a promotional review prompt built from a CustomReview and reports the user's choice to a
 * PromotionCustomReviewListener. show stores the listener and, unless a screen is already up,
 * hands this object to HiveUiActivity.launch. The lifecycle overrides then fill the activity they
 * receive. The two buttons open their optional URLs and report onCustom or onReview, and the close
 * icon reports onCancel. Back, or a destroy that is neither a finish nor a recreate, reports
 * onNext, while isRecreated keeps a rebuild from reporting again.
 */
package com.galvivo.promotion.ui.customreview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat
import com.bumptech.glide.Glide
import com.galvivo.core.Logger
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.R
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveTextView
import kotlin.math.roundToInt

class PromotionCustomReview(
    private val parentActivity: Activity,
    private val customReview: CustomReview,
) : OnActivityLifecycle() {

    private val TAG = PromotionCustomReview::class.java.simpleName
    /**
     * Null until show is called; every callback below uses a safe call, so nothing is reported
     * before that.
     */
    private var listener: PromotionCustomReviewListener? = null
    var isShowing = false
        private set

    /**
     * Divides a pixel size by the density factor densityDpi/160, so at 480 dpi a 42 px text size
     * gives 14.
     */
    private fun convertPxToDp(context: Context, px: Float): Float {
        return px / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Back counts as moving on rather than cancelling: it reports onNext, not onCancel.
     */
    override fun onBackPressed(): Boolean {
        Logger.d(TAG, "onBackPressed()")
        listener?.onNext()
        return false
    }

    /**
     * Recreating runs onCreate again, so the image and layout direction are picked again for the
     * new orientation.
     */
    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d(TAG, "onConfigurationChanged()")
        activity.recreate()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate()")
        isShowing = true

        // The layout must be inflated first; every lookup below is null-safe, so a view missing
        // from it is skipped.
        activity.setContentView(R.layout.hive_promotion_custom_review)

        activity.findViewById<HiveTextView>(R.id.titleTextView)?.apply {
            text = customReview.title
        }

        activity.findViewById<HiveTextView>(R.id.bodyTextView)?.apply {
            text = customReview.msg
        }

        activity.findViewById<HiveTextView>(R.id.leftButton)?.apply {
            runCatching {
                // The layout's text size becomes the largest auto-size and 70% of it the smallest,
                // in 1 sp steps; 14 gives a range of 10 to 14.
                val px: Float = convertPxToDp(activity, textSize)
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, (px * 0.7).roundToInt(), px.roundToInt(), 1, TypedValue.COMPLEX_UNIT_SP)
            }.onFailure {
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }

            text = customReview.customButtonMsg
            setTouchEffect {
                // Opened as the review button opens its URL; a blank one opens nothing.
                if (customReview.customButtonUrl.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(customReview.customButtonUrl)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    activity.startActivityCatching(intent) {
                        Logger.w("[PromotionCustomReview] onCreate()\ne: ${it.message}")
                    }
                }
                // The listener is told and the activity finished whether or not a URL was opened
                // or its launch failed.
                listener?.onCustom()
                activity.finish()
            }
        }

        activity.findViewById<HiveTextView>(R.id.rightButton)?.apply {
            runCatching {
                val px: Float = convertPxToDp(activity, textSize)
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, (px * 0.7).roundToInt(), px.roundToInt(), 1, TypedValue.COMPLEX_UNIT_SP)
            }.onFailure {
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }

            text = customReview.reviewButtonMsg
            setTouchEffect {
                if (customReview.reviewButtonUrl.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(customReview.reviewButtonUrl)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }

                    activity.startActivityCatching(intent) {
                        Logger.w("[PromotionCustomReview] onCreate()\ne: ${it.message}")
                    }
                }
                // As with the left button, onReview comes after the URL attempt and before finish.
                listener?.onReview()
                activity.finish()
            }
        }

        activity.findViewById<AppCompatImageView>(R.id.close_imageView)?.apply {
            setOnClickListener {
                // Only the close icon reports onCancel, and it opens no URL.
                listener?.onCancel()
                activity.finish()
            }
        }

        val imageAlignmentRight = customReview.imageAlignmentRight
        // Tablets count as portrait here but still get landImage and RTL below through their own
        // isTablet checks.
        val isLandscape = if (Util.isTablet(activity)) {
            false
        } else {
            Util.isLandscape(activity)
        }

        // imageView setting
        activity.findViewById<AppCompatImageView>(R.id.imageView)?.apply {
            // portImage, landImage 변경 처리

            val imageUrl =  if (isLandscape || Util.isTablet(activity)) {
                // A phone in landscape or any tablet gets landImage; only a phone in portrait gets
                // portImage.
                customReview.landImage
            } else {
                customReview.portImage
            }

            // A blank URL loads nothing and leaves the view as inflated.
            if (imageUrl.isNotBlank()) {
                Glide.with(activity).load(imageUrl).into(this)
            } else {
                Logger.w(TAG, "ImageUrl is Blank.")
            }
        }

        // 가로 모드 또는 태블릿에서 이미지와 배너 위치를 반대로 변경처리
        if ((isLandscape || Util.isTablet(activity)) && imageAlignmentRight) {
            try {
                // Reversing the row's direction moves the image to the other side; this happens
                // only when imageAlignmentRight is true on a landscape phone or a tablet.
                activity.findViewById<LinearLayout>(R.id.linearLayout).layoutDirection = View.LAYOUT_DIRECTION_RTL
            } catch (error: Exception) {
                // A failure is only logged, and the row keeps its inflated direction.
                Logger.w(TAG, "onCreate() Exception : ${error.message}")
            }
        }

        if (!isRecreated) {
            // Skipped on a rebuild, so a rotation does not report the screen as shown twice.
            listener?.onDialogShow()
        }
    }

    override fun onDestroy(activity: Activity) {
        Logger.d(TAG, "onDestroy()")
        // A destroy that is neither a finish nor a recreate still reports onNext to the listener.
        if (!isCalledFinish && !isRecreated) {
            Logger.d(TAG, "unexpected onDestroy()")
            listener?.onNext()
        }
        // Once the screen is gone for good, a later show launches it again.
        if (!isRecreated) {
            isShowing = false
        }
    }

    /**
     * 외부에서 호출되는 show 함수
     * @param listener : [PromotionCustomReview] callback Listener
     */
    fun show(listener: PromotionCustomReviewListener) {
        Logger.d(TAG, "[PromotionCustomReview] show")
        // The listener is replaced even when the screen is already up, so later callbacks go to
        // the newest listener.
        this.listener = listener
        // isShowing stays true from onCreate until the screen is destroyed other than by a recreate.
        if (isShowing) {
            Logger.d(TAG, "[PromotionCustomReview] isShowing")
            return
        }

        // A new screen has not finished yet, so its unexpected destroy reports onNext again.
        isCalledFinish = false
        // The intent carries the Promotion child style to HiveUiActivity.launch along with this
        // object.
        val activityIntent = Intent()
            .putExtra(HiveUiActivity.HIVE_UI_ACTIVITY_CHILD_STYLE, "Promotion")

        HiveUiActivity.launch(parentActivity, activityIntent, this)
    }

}

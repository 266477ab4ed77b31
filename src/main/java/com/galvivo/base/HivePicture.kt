/*
 * Turns a picture from the camera, a chooser, the legacy gallery or the photo picker into a result
 * for a listener. Each public entry launches HiveUiActivity with an anonymous OnActivityLifecycle
 * that starts the external screen in onCreate, handles its answer, then finishes the activity. The
 * three decoding paths pass the picked Uri to getPictureCallback, which reads bounds and rotation,
 * downsizes, rotates, compresses and Base64-encodes the image. The chooser path returns only a
 * Uri. Every lifecycle object clears isInProgress before reporting a result, so onDestroy reports
 * a failure only when no result was sent.
 */
package com.galvivo.base

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

object HivePicture {
    /**
     * Receives the outcome of camera, gallery and photo-picker requests: a default ResultAPI with
     * the Base64 text on success, or a ResultAPI carrying -99 (error) or -6 (not RESULT_OK /
     * nothing picked) with a null string.
     */
    interface HivePictureResultListener {
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }
    /**
     * Receives the chooser outcome: a default ResultAPI with a Uri that may still be null, or an
     * error or cancel ResultAPI with a null Uri.
     */
    interface ChooserResultListener {
        fun onChooserResult(result: ResultAPI, uri: Uri?)
    }

    /**
     * Compresses a bitmap into bytes in the format named by outputFileType, matched
     * case-insensitively; a blank or unknown name keeps JPEG, so "png" gives PNG and "gif" gives
     * JPEG.
     */
    private fun getByteArrFromBitmap(bitmap: Bitmap?, outputFileType: String, quality : Int): ByteArray? {
        var compressFormat : Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
        if(outputFileType.isNotBlank()){
            when(outputFileType.uppercase(Locale.US)){
                "JPG" -> compressFormat = Bitmap.CompressFormat.JPEG
                "PNG" -> compressFormat = Bitmap.CompressFormat.PNG
                "JPEG" -> compressFormat = Bitmap.CompressFormat.JPEG
                "WEBP" -> compressFormat = Bitmap.CompressFormat.WEBP
                else -> {}
            }
        }
        // Quality is clamped to the range Bitmap.compress accepts, e.g. 150 becomes 100 and -5
        // becomes 0; PNG is lossless and ignores it.
        val safeQuality = quality.coerceIn(0,100)
        // A null bitmap yields null, which is checked only after the format and quality are worked
        // out.
        if(bitmap == null){
            return null
        }
        // Stays null if the inner IOException is caught, so that case returns null, while any
        // other exception returns an empty array.
        var byteArr: ByteArray? = null
        return try{
            try {
                ByteArrayOutputStream().use { byteArrayOutputStream ->
                    bitmap.compress(compressFormat, safeQuality, byteArrayOutputStream)
                    byteArr = byteArrayOutputStream.toByteArray()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            byteArr
        } catch(e: Exception) {
            ByteArray(0)
        }
    }

    /**
     * Maps an EXIF orientation tag to clockwise degrees; only the three pure rotations count, so
     * mirrored or unknown tags give 0.
     */
    private fun getDegreeFromOrientation(exifOrientation: Int): Int {
        return when(exifOrientation){
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * Returns the bitmap rotated by degrees about its centre, with filtering; for 0 degrees or a
     * null bitmap the input comes back unchanged.
     */
    private fun getRotatedBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        var rotatedBitmap = bitmap
        if(degrees == 0 || rotatedBitmap == null){
            return rotatedBitmap
        }
        val matrix = Matrix()
        matrix.setRotate(degrees.toFloat(), rotatedBitmap.width.toFloat() / 2, rotatedBitmap.height.toFloat() / 2)
        try {
            val converted = Bitmap.createBitmap(
                rotatedBitmap, 0, 0, rotatedBitmap.width, rotatedBitmap.height, matrix, true
            )
            // createBitmap can hand back the source itself, so the source is recycled only when a
            // new bitmap was made; recycling the returned one would leave the caller an unusable
            // bitmap.
            if (rotatedBitmap != converted) {
                rotatedBitmap.recycle()
                rotatedBitmap = converted
            }
        } catch (ex: OutOfMemoryError) {
            // Running out of memory keeps the unrotated bitmap rather than failing the whole
            // request.
            LoggerImpl.w("getRotatedBitmap Failed. out if Memory")
        }

        return rotatedBitmap
    }

    /**
     * Decodes the image at uri into a Base64 string whose longer side is at most maxLongSize, in
     * outputFileType at quality, upright by the orientation found; throws on an unknown scheme, a
     * failed query or an undecodable image, and callers turn that into a -99 result.
     */
    @Throws(java.lang.Exception::class)
    internal fun getPictureCallback(activity: Activity, uri: Uri, maxLongSize: Int, outputFileType: String, quality: Int): String {
        var bitmap: Bitmap?

        LoggerImpl.d(uri.toString())

        // One Options object is reused: first for a bounds-only pass that fills outWidth and
        // outHeight, then with scaling densities for the real decode.
        val options = BitmapFactory.Options()
        val size: Long
        val mime: String?
        var orientation = 0
        // Content Uris get orientation from the MediaStore ORIENTATION column, already in degrees;
        // file Uris get it from EXIF and need getDegreeFromOrientation.
        if (uri.scheme?.contains("content") == true) {
            val projection = arrayOf(
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT
            )
            // Try to keep read access to the uri; a failure here is ignored.
            runCatching {
                // Only Uris granted with the persistable flag accept this call; others throw, and
                // runCatching lets the read go on with the temporary grant.
                activity.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            // A null cursor means the provider answered nothing for this Uri and ends the call
            // with an exception.
            val mediaCursor = activity.contentResolver.query(uri, projection, null, null, null)
                ?: throw Exception("not found image.")

            // Only the first row is read; getColumnIndexOrThrow throws if the provider lacks SIZE,
            // MIME_TYPE or ORIENTATION, which fails the whole request.
            mediaCursor.use { c ->
                c.moveToFirst()
                size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE))
                mime = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE))
                orientation =
                    c.getInt(c.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION))
            }

            // 이미지 원본 크기 확인
            if (options.outWidth == 0 || options.outHeight == 0) {
                // Options has not been used for decoding yet on this path, so its outWidth and
                // outHeight are 0 and this bounds-only pass fills them from the stream without
                // allocating pixels.
                val boundsStream = activity.contentResolver.openInputStream(uri)
                boundsStream?.use { inputStream ->
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(inputStream, null, options)
                }
            }
        } else if (uri.scheme?.contains("file") == true) {
            // With inJustDecodeBounds set, decodeFile reads only the dimensions; it leaves them at
            // -1 when it cannot parse the file, which the EXIF size below then replaces.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(uri.path, options)
            uri.path?.let { path ->
                val exifInterface = ExifInterface(path)
                val exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                orientation = getDegreeFromOrientation(exifOrientation)

                val exifOutWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                val exifOutHeight = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                if(options.outWidth == -1){
                    options.outWidth = exifOutWidth
                }
                if(options.outHeight == -1){
                    options.outHeight = exifOutHeight
                }
            }
        } else {
            throw Exception("unknown uri scheme." + uri)
        }

        // 긴 변이 maxLongSize(1 ~ 8192) 이하가 되도록 축소
        LoggerImpl.d("Bitmap original w : " + options.outWidth + " h :" + options.outHeight)
        // maxLongSize is clamped to 1..8192, and the scale is the smaller of the two side ratios
        // so the longer side hits the limit, e.g. 4000x3000 with 2000 gives ratios 0.5 and 0.667,
        // so scale 0.5.
        val safeMaxLongSize = maxLongSize.coerceAtMost(8192).coerceAtLeast(1).toFloat()
        val width = safeMaxLongSize / options.outWidth
        val height = safeMaxLongSize / options.outHeight
        val scale = width.coerceAtMost(height)
        // Only shrinking is applied: BitmapFactory scales by inTargetDensity / inDensity, so scale
        // 0.5 gives 5000/10000 and decodes 4000x3000 as 2000x1500; a scale of 1 or more decodes at
        // full size.
        if (scale < 1) {
            options.inDensity = 10000
            options.inTargetDensity = (10000 * scale).toInt()
        }

        // The bounds flag must be cleared or the second decode would again return no pixels.
        options.inJustDecodeBounds = false
        // The full decode always opens a new stream through the content resolver, also for file
        // Uris, since the bounds pass consumed or never opened one.
        val image = activity.contentResolver.openInputStream(uri)
        bitmap = image.use { BitmapFactory.decodeStream(it, null, options) }

        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        @Suppress("SENSELESS_COMPARISON")
        if (bitmap === null) {
            throw Exception("invalid bitmap.")
        }
        // A scaled decode leaves inTargetDensity as the bitmap's density; it is reset to the
        // screen's density before logging and encoding.
        bitmap.density = displayMetrics.densityDpi
        LoggerImpl.d(
            "Bitmap (w:" + bitmap.width + ", h:" + bitmap.height + ") " + bitmap.rowBytes * bitmap.height + " bytes, Density : " + bitmap.density + " Picture Orientation is " + orientation
        )

        // Rotation happens after scaling, so it works on the smaller bitmap; 90 or 270 degrees
        // swap width and height in the output.
        if (orientation != 0) {
            bitmap = getRotatedBitmap(bitmap, orientation)
        }

        val byteArr = getByteArrFromBitmap(bitmap, outputFileType, quality)
        // NO_WRAP yields one unbroken line of Base64 text.
        return Base64.encode(byteArr, Base64.NO_WRAP).toString(Charsets.UTF_8)
    }

    /**
     * Opens the camera app to capture into a temporary file and reports the capture as Base64
     * through listener.
     */
    fun getPictureFromCamera(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, onActivityLifecycle = object : OnActivityLifecycle() {

            // Request code passed to startActivityForResult for the capture.
            private val REQUEST_CODE_PICK_FROM_CAMERA = 0xca00
            // True until a result or an error is reported; onDestroy uses it so the listener hears
            // of an early close.
            private var isInProgress = true


            lateinit var imageTemp: File
            lateinit var mImageCaptureUri: Uri

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                try {
                    // The temp file sits in the app-specific external files dir, and the camera
                    // writes into it through a FileProvider content Uri, which depends on the
                    // provider authority packageName + ".provider".
                    imageTemp = File.createTempFile("tmp_", ".jpeg", activity.getExternalFilesDir(null))
                    mImageCaptureUri =
                        FileProvider.getUriForFile(
                            activity,
                            activity.applicationContext.packageName + ".provider",
                            imageTemp
                        )
                    imageTemp.deleteOnExit()
                    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri)
                    activity.startActivityForResult(captureIntent, REQUEST_CODE_PICK_FROM_CAMERA)
                } catch (e: Exception) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onHivePictureResult(
                        ResultAPI(
                            -99,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera,
                            e.localizedMessage
                        ),
                        null
                    )
                    activity.finish()
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                isInProgress = false
                val strEncodeBase64 = StringBuilder()
                // The capture is read back through a file Uri of the same temp file, so
                // getPictureCallback takes the file branch and reads EXIF orientation, which a
                // camera usually writes instead of rotating pixels.
                mImageCaptureUri = Uri.fromFile(imageTemp)
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    try {
                        strEncodeBase64.append(
                            getPictureCallback(
                                activity,
                                mImageCaptureUri,
                                maxLongSize,
                                outputFileType,
                                quality
                            )
                        )
                        listener.onHivePictureResult(
                            ResultAPI(),
                            strEncodeBase64.toString()
                        )
                    } catch (e: Exception) {
                        LoggerImpl.w("Camera Capture Failed : " + e.localizedMessage)
                        listener.onHivePictureResult(
                            ResultAPI(
                                -99,
                                ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera,
                                e.localizedMessage
                            ),
                            null
                        )
                    }
                } else {
                    LoggerImpl.d(null,"Camera Capture Canceled : ")
                    listener.onHivePictureResult(
                        ResultAPI(
                            -6,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera
                        ),
                        null
                    )
                }
                // The temp file is deleted after the listener has its string, on success, failure
                // and cancel alike.
                mImageCaptureUri.path?.let {
                    val file = File(it)
                    LoggerImpl.d("file.exists() : " + file.exists())
                    LoggerImpl.d("file.delete() : " + file.delete())
                }
                activity.finish()
            }

            override fun onDestroy(activity: Activity) {
                // Reached only if the activity is destroyed before onActivityResult or the error
                // path ran, so the listener still gets one answer.
                if (isInProgress) {
                    listener.onHivePictureResult(
                        ResultAPI(
                            -99,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera,
                            "HiveUiActivity destroy"
                        ),
                        null
                    )
                }
                super.onDestroy(activity)
            }
        })
    }

    /**
     * Offers the gallery plus a camera option in one system chooser and reports the picked Uri
     * without decoding it.
     */
    fun getPictureFromChooser(listener: ChooserResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, onActivityLifecycle = object : OnActivityLifecycle() {

            // Request code passed to startActivityForResult for the chooser.
            private val REQUEST_CODE_PICK_FROM_CHOOSER = 0xba00
            private val IMAGE_TYPE = "image/*"
            private var isInProgress = true

            // Content Uri of the temp file the camera option would write to; it is returned only
            // when the chooser brings back no data Uri.
            var mImageCaptureUri: Uri? = null

            /**
             * 획득 Uri 를 복사하여 새로운 Uri 를 생성한다.
             * 성공 시 복사된 새로운 Uri 가 획득된다.
             *
             * @param documentUri
             *             복사할 Uri
             * @return
             *          성공 시 복사된 새로운 Uri, 실패 시 null
             */
            private fun convertDocumentUriToContentUri(activity: Activity, documentUri: Uri?): Uri? {
                // A null Uri is logged and returns null with no copy made.
                if(documentUri == null)
                {
                    LoggerImpl.d("[HivePicture] convertDocumentUriToContentUri param's documentUri is null")
                    return null
                }
                return try{
                    // A provider that returns no stream gives null straight from the function.
                    val readStream = activity.contentResolver.openInputStream(documentUri)?: run {
                        LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri is null")
                        return null
                    }
                    readStream.use { inputStream ->
                        val copyFile = File.createTempFile("tmp_", ".jpeg")
                        FileOutputStream(copyFile).use { outputStream ->
                            val buffer = ByteArray(1024)
                            var length: Int
                            // Copies in 1024-byte chunks until read returns 0 or -1 at end of
                            // stream.
                            while (inputStream.read(buffer).also { length = it } > 0) {
                                outputStream.write(buffer, 0, length)
                            }
                        }
                        FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", copyFile)
                            ?: run {
                                LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri is null")
                                return null
                            }
                    }
                } catch (e: Exception){
                    LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri exception: " + e.message )
                    null
                }
            }

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                try {
                    val intentList = ArrayList<Parcelable>()
                    // Same temp-file and FileProvider setup as the camera path, so choosing the
                    // camera fills this file.
                    val imageTemp = File.createTempFile("tmp_", ".jpeg", activity.getExternalFilesDir(null))
                    mImageCaptureUri = FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", imageTemp)
                    imageTemp.deleteOnExit()
                    
                    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri)
                    intentList.add(captureIntent)
                    
                    val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
                    galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    galleryIntent.type = IMAGE_TYPE
                    
                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent)
                    // EXTRA_INITIAL_INTENTS puts the capture intent beside the gallery apps that
                    // answer ACTION_GET_CONTENT.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
                    
                    activity.startActivityForResult(chooserIntent, REQUEST_CODE_PICK_FROM_CHOOSER)
                } catch (e: Exception) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onChooserResult(
                        ResultAPI(
                            -99,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser,
                            e.localizedMessage
                        ),
                        null
                    )
                    activity.finish()
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                isInProgress = false
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    try {
                        var newUri : Uri? = null
                        // Document Uris from the gallery are copied to a provider Uri of their
                        // own; other data Uris go back unchanged; without data the camera temp Uri
                        // is assumed; otherwise null is still reported as success.
                        if(data?.data != null && DocumentsContract.isDocumentUri(activity, data.data)){
                            LoggerImpl.d("[HivePicture] getPictureFromChooser return newUri")
                            newUri = convertDocumentUriToContentUri(activity, data.data)
                        }else if(data?.data != null && !DocumentsContract.isDocumentUri(activity, data.data)){
                            LoggerImpl.d("[HivePicture] getPictureFromChooser return data.data")
                            newUri = data.data
                        }else if(mImageCaptureUri != null){
                            LoggerImpl.d("[HivePicture] getPictureFromChooser return mImageCaptureUri")
                            newUri = mImageCaptureUri
                        } else {
                            LoggerImpl.d("[HivePicture] getPictureFromChooser return null")
                        }
                        listener.onChooserResult(ResultAPI(), newUri)
                    } catch (e: Exception) {
                        LoggerImpl.w("Chooser Failed : " + e.localizedMessage)
                        listener.onChooserResult(
                            ResultAPI(
                                -99,
                                ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser,
                                e.localizedMessage
                            ),
                            null
                        )
                    }
                } else {
                    LoggerImpl.d(null,"Chooser Canceled : ")
                    listener.onChooserResult(
                        ResultAPI(
                            -6,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser
                        ),
                        null
                    )
                }
                // The camera's temp file is a content Uri of the provider, deleted through it, and
                // kept only when it is the Uri the listener got.
                if (resultCode != AppCompatActivity.RESULT_OK || data?.data != null) {
                    mImageCaptureUri?.let {
                        LoggerImpl.d("file.delete() : " + activity.contentResolver.delete(it, null, null))
                    }
                }
                activity.finish()
            }

            override fun onDestroy(activity: Activity) {
                // Reports -99 only when the activity closes before a chooser result or setup error
                // was sent.
                if (isInProgress) {
                    listener.onChooserResult(
                        ResultAPI(
                            -99,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser,
                            "HiveUiActivity destroy"
                        ),
                        null
                    )
                }
                super.onDestroy(activity)
            }
        })
    }

    /**
     * Picks an image with ACTION_PICK from the image directory type and returns it as Base64, like
     * the camera path but with the content branch of getPictureCallback.
     */
    @Deprecated("Override function", ReplaceWith("getPictureFromPhotoPicker"))
    fun getPictureFromGallery(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, onActivityLifecycle = object : OnActivityLifecycle() {

            // Request code passed to startActivityForResult for the album pick.
            private val REQUEST_CODE_PICK_FROM_ALBUM = 0xa1b0
            private var isInProgress = true

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                val albumIntent = Intent(Intent.ACTION_PICK)
                albumIntent.type = "vnd.android.cursor.dir/image"
                albumIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    // Only starting the activity is guarded; a failure here, such as no app for
                    // the intent, reports -99 and closes.
                    activity.startActivityForResult(albumIntent, REQUEST_CODE_PICK_FROM_ALBUM)
                } catch (e: Exception) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onHivePictureResult(
                        ResultAPI(
                            -99,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
                            e.localizedMessage
                        ),
                        null
                    )
                    activity.finish()
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                isInProgress = false
                LoggerImpl.d("ALBUM ExternalStorageState : " + Environment.getExternalStorageState())
                val strEncodeBase64 = StringBuilder()
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    try {
                        val newUri = data?.data
                        // RESULT_OK with no Uri is treated as an error and reported as -99, not as
                        // a cancel.
                        if (data == null || newUri == null) {
                            throw( Exception("ALBUM Intent data is null"))
                        }
                        strEncodeBase64.append(
                            getPictureCallback(
                                activity,
                                newUri,
                                maxLongSize,
                                outputFileType,
                                quality
                            )
                        )
                        listener.onHivePictureResult(
                            ResultAPI(),
                            strEncodeBase64.toString()
                        )
                    } catch (e: Exception) {
                        LoggerImpl.w("ALBUM Failed : " + e.localizedMessage)
                        listener.onHivePictureResult(
                            ResultAPI(
                                -99,
                                ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
                                e.localizedMessage
                            ),
                            null
                        )
                    }
                } else {
                    LoggerImpl.d(null,"ALBUM Canceled : ")
                    listener.onHivePictureResult(
                        ResultAPI(
                            -6,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery
                        ),
                        null
                    )
                }
                activity.finish()
            }

            override fun onDestroy(activity: Activity) {
                // Reports -99 only when the activity closes before an album result or launch error
                // was sent.
                if (isInProgress) {
                    listener.onHivePictureResult(
                        ResultAPI(
                            -99,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
                            "HiveUiActivity destroy"
                        ),
                        null
                    )
                }
                super.onDestroy(activity)
            }
        })
    }

    /**
     * Picks one image through the AndroidX photo picker and returns it as Base64, using the same
     * decoding as the gallery path.
     */
    fun getPictureFromPhotoPicker(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, onActivityLifecycle = object : OnActivityLifecycle() {
            // Cleared inside the picker callback and on launch failure, so onDestroy reports only
            // an unanswered close.
            private var isInProgress = true

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // PhotoPicker 사용
                val launcher = (activity as AppCompatActivity).registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { 
                    // Callback is invoked after the user selects media items or closes the picker.
                    isInProgress = false
                    // A null Uri means the picker was closed without a choice and is reported as
                    // -6.
                    if (it != null) {
                        // 선택된 미디어의 Uri 처리
                        LoggerImpl.d("[HivePicture] PhotoPicker - Selected URI: $it")
                        LoggerImpl.d("[HivePicture] ALBUM ExternalStorageState : " + Environment.getExternalStorageState())
                        val strEncodeBase64 = StringBuilder()
                        // runCatching also catches any throwable from the listener's success call,
                        // which then runs the failure branch and reports -99 as well.
                        kotlin.runCatching {
                            strEncodeBase64.append(
                                getPictureCallback(
                                    activity,
                                    it, // URI 객체를 직접 전달
                                    maxLongSize,
                                    outputFileType,
                                    quality
                                )
                            )
                            listener.onHivePictureResult(
                                ResultAPI(),
                                strEncodeBase64.toString()
                            )
                        }.onFailure { throwable ->
                            LoggerImpl.w("[HivePicture] ALBUM Failed : " + throwable.localizedMessage)
                            listener.onHivePictureResult(
                                ResultAPI(
                                    -99,
                                    ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
                                    throwable.localizedMessage
                                ),
                                null
                            )
                        }
                    } else {
                        LoggerImpl.d("[HivePicture] PhotoPicker - No media selected")
                        listener.onHivePictureResult(
                            ResultAPI(
                                -6,
                                ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery
                            ),
                            null
                        )
                    }
                    // The activity finishes after every picker answer, whether picked, failed or
                    // empty.
                    activity.finish()
                }
                // Registration has to happen in onCreate, because the Activity Result API rejects
                // registering once the activity is started; launch then shows the picker limited
                // to images.
                kotlin.runCatching {
                    launcher.launch(PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly).build())
                }.onFailure { throwable ->
                    isInProgress = false
                    throwable.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onHivePictureResult(
                        ResultAPI(
                            -99,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
                            throwable.localizedMessage
                        ),
                        null
                    )
                    // On launch failure the activity finishes right away and the registered
                    // callback never runs.
                    activity.finish()
                }
            }
            override fun onDestroy(activity: Activity) {
                // Reports -99 only when the activity closes while the picker is still unanswered.
                if (isInProgress) {
                    listener.onHivePictureResult(
                        ResultAPI(
                            -99,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
                            "HiveUiActivity destroy"
                        ),
                        null
                    )
                }
                super.onDestroy(activity)
            }
        })
    }
}

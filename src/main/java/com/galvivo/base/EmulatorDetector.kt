/*
 * Scores the running device against a set of emulator profiles using Build fields, input device
 * and sensor names, marker files, installed packages and network interfaces. Each check method
 * creates an inner Emulator with a fixed weight, calls increaseRate once per matching signal and
 * returns it, so its rate is hits times weight and its cause holds the name plus one line per hit.
 * checkEmulator runs every check, sorts the ten device-specific results and the two fallback
 * results separately, and returns the top device-specific result if its rate is nonzero, otherwise
 * the top fallback result, otherwise null. getDeviceListing does not score anything; it builds a
 * plain-text dump of device state for inspection. Every check goes through the Activity passed in,
 * for package queries, system services and permission checks.
 */
package com.galvivo.base

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import androidx.core.content.ContextCompat
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.NetworkInterface
import java.util.Collections
import java.util.logging.Logger

class EmulatorDetector(private val _activity: Activity) {

    /**
     * These strings become each result's emulatorName and the first line of its cause, so a caller
     * can compare a returned name against these values.
     */
    companion object {
        private const val TAG = "EmulatorDetector"

        //Emulator Check
        val Genymotion = "Genymotion"
        val BlueStacks = "BlueStacks"
        val Andy = "Andy"
        val Nox = "Nox"
        val MEmu = "MEmu"
        val KoPlayer = "KoPlayer"
        val LDPlayer = "LDPlayer"
        val MuMu = "MuMu"
        val Default = "DefaultAndroid"
        val Gpg = "GPGEmulator"
        val Unknown = "Unknown"
        val Network = "IrregularNetwork"
    }

    //Log
    private var _logger: Logger? = null

    /**
     * If the named lookup throws, an anonymous logger is used instead; if that also throws,
     * _logger stays null and the constructor still completes without an exception.
     */
    init {
        try {
            _logger = Logger.getLogger(TAG, null)
        } catch (e: Exception) {
            try {
                _logger = Logger.getAnonymousLogger()
            } catch (e1: Exception) {
            }
        }
    }

    /**
     * 지정된 경로에 파일 존재 유무 확인
     *
     * @param fname
     * @return boolean
     */
    private fun FileExist(fname: String): Boolean {
        // Starts false, so any Throwable from building the File or calling exists(), such as a
        // SecurityException, is logged as a warning and reported as "absent".
        var bresult = false
        try {
            bresult = File(fname).exists()
        } catch (e: Throwable) {
            com.galvivo.core.Logger.w("[EmulatorDetector] FileExist()\ne: " + e.message)
        }
        return bresult
    }

    /**
     * 시스템 프로퍼티값을 가져온다.
     *
     * @param key
     */
    @Throws(ClassNotFoundException::class, NoSuchMethodException::class, InvocationTargetException::class, IllegalAccessException::class)
    private fun getSystemProperty(key: String): String {
        // Reaches the hidden SystemProperties class by reflection; its get(String) is static, so
        // the Class object passed as the receiver is ignored. Lookup and invocation failures
        // propagate to the caller as the declared exceptions instead of being caught here.
        val spClz = Class.forName("android.os.SystemProperties")
        val method = spClz.getMethod("get", String::class.java)
        return method.invoke(spClz, key) as String
    }

    /**
     * 패키지 상태가 설치중이면 True
     *
     * @param packageName
     * @return boolean
     */
    private fun isAppInstalled(packageName: String): Boolean {
        // Any throwable makes this return false, including the not-found error for an absent
        // package. PackageInfoFlags needs API 33 or higher; older versions take plain int flags.
        val result = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val packageOption = PackageManager.PackageInfoFlags.of(0L)
                _activity.packageManager.getPackageInfo(packageName, packageOption)
            } else {
                _activity.packageManager.getPackageInfo(packageName, 0)
            }
        }
        return result.exceptionOrNull() == null
    }

    /**
     * One candidate profile: iWeight is fixed by the check that creates it and iRate counts
     * matching signals. Example: weight 5 with 3 hits gives rate 15, while weight 50 with 1 hit
     * gives 50, so a single hit on a heavily weighted profile outranks several hits on weight-5
     * profiles.
     */
    inner class Emulator(private val iWeight: Int, name: String) : Comparable<Any> {
        private var iRate = 0
        var emulatorName: String

        // 의심이 되는 Emulator Name 을 수집한다.
        var cause = ""

        init {
            emulatorName = name
            // cause starts as the bare name; each increaseRate then appends a newline and its
            // reason, giving text such as "name\nreason1\nreason2".
            cause += name
        }

        /**
         * Higher rate sorts first, so Collections.sort leaves the strongest candidate at index 0.
         * Equal rates return -1 whichever side is asked, and any argument that is not an Emulator
         * gives 0, so the order among tied candidates is not fixed by this method.
         */
        override fun compareTo(other: Any): Int {
            return if (other is Emulator) {
                if (rate < other.rate) 1 else -1
            } else 0
        }

        /**
         * Computed on every read, so it includes hits added after the object was returned, such as
         * one from the block posted in checkBlueStacks.
         */
        val rate: Int
            get() = iRate * iWeight

        /**
         * The parameter shadows the property, so this.cause is needed to append to the field;
         * plain cause would refer to the read-only parameter.
         */
        fun increaseRate(cause: String) {
            iRate++
            this.cause += "\n$cause"
        }
    }

    /**
     * Andy 에뮬레이터 감지
     *
     * @return Emulator
     */
    protected fun checkAndyEmulator(): Emulator {
        // Weight 5, with up to seven hits (six Build fields and one marker file), so the highest
        // possible rate is 35.
        val emulator = Emulator(5, Andy)

        // 1, Build.PRODUCT Check
        val PRODUCT = Build.PRODUCT
        if (PRODUCT.contains("Andy")) {
            emulator.increaseRate("Build.PRODUCT = $PRODUCT")
        }
        // 2, Build.MANUFACTURER Check
        val MANUFACTURER = Build.MANUFACTURER
        if (MANUFACTURER.contains("Andy")) {
            emulator.increaseRate("Build.MANUFACTURER = $MANUFACTURER")
        }
        // 3, Build.BRAND Check
        val BRAND = Build.BRAND
        if (BRAND.contains("Andy")) {
            emulator.increaseRate("Build.BRAND = $BRAND")
        }
        // 4, Build.DEVICE Check
        val DEVICE = Build.DEVICE
        // DEVICE and MODEL need an exact, case-sensitive match, while PRODUCT, MANUFACTURER, BRAND
        // and FINGERPRINT only need to contain the marker.
        if (DEVICE == "Andy") {
            emulator.increaseRate("Build.DEVICE = $DEVICE")
        }
        // 5, Build.MODEL Check
        val MODEL = Build.MODEL
        if (MODEL == "Andy") {
            emulator.increaseRate("Build.MODEL = $MODEL")
        }
        // 6, Build.FINGERPRINT Check
        val FINGERPRINT = Build.FINGERPRINT
        if (FINGERPRINT.contains("Andy")) {
            emulator.increaseRate("Build.FINGERPRINT = $FINGERPRINT")
        }

        // 8, Check AndyFile "/init.andy.rc"
        if (FileExist("/init.andy.rc") == true) {
            emulator.increaseRate("/init.andy.rc is Exist")
        }
        return emulator
    }

    /**
     * BlueStacks 에뮬레이터 여부 확인
     *
     * @return Emulator
     */
    protected fun checkBlueStacks(): Emulator {
        // Weight 10, so each hit here counts twice as much as a hit on the weight-5 profiles.
        val emulator = Emulator(10, BlueStacks)

        // 1, Call GLES20.glGetString
        Handler(Looper.getMainLooper()).post {
            try {
                val gl_renderer = GLES20.glGetString(GLES20.GL_RENDERER)
                if (gl_renderer != null) {
                    if (gl_renderer.contains("Bluestacks")) {
                        emulator.increaseRate("GLES20.GL_RENDERER = $gl_renderer")
                    }
                }
            } catch (e: Throwable) {
                com.galvivo.core.Logger.w("[EmulatorDetector] checkBlueStacks()\ne: " + e.message)
            }
        }

        // 4, checkShaderPath
        try {
            // Builds the path <external storage>/windows/BstSharedFolder; a failure to reach
            // external storage is logged and adds no hit.
            val extstorage = Environment.getExternalStorageDirectory()
            if (File(
                    extstorage.toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder"
                ).exists()
            ) {
                emulator.increaseRate("Environment.getExternalStorageDirectory() has \"windows/BstShredFolder\"")
            }
        } catch (e: Exception) {
            com.galvivo.core.Logger.w("[EmulatorDetector] checkBlueStacks()\ne: " + e.message)
        }


        // 5, InputDevice BlueStacks
        val deviceIds = InputDevice.getDeviceIds()
        var deviceName: String
        for (deviceId in deviceIds) {
            val device = InputDevice.getDevice(deviceId)
            if (device != null) {
                deviceName = device.name
                if (deviceName.contains("BlueStacks")) {
                    emulator.increaseRate("InputDevice contain " + device.name)
                }
            }
        }

        // 6, Check ON Installed Package gg.now.accounts or gg.now.billing.service2" exists "com.uncube.launcher3"
        if (isAppInstalled("gg.now.accounts") || isAppInstalled("gg.now.billing.service2")) {
            if (isAppInstalled("com.uncube.launcher3")) {
                emulator.increaseRate("App Install Package ('gg.now.accounts' or 'gg.now.billing.service2') and 'com.uncube.launcher3'")
            }
        }

        // 7, Check WiFi state
        if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            val wifi = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifi.isWifiEnabled
        }

        return emulator
    }

    /**
     * DefaultAndroid Emulator 여부 확인
     *
     * @return Emulator
     */
    protected fun checkDefaultAndroidEmulator(): Emulator {
        // Weight 5. Worked case: MODEL and PRODUCT both "sdk_gphone64_x86_64", DEVICE "emu64x",
        // BOARD "goldfish_x86_64" gives 1 (PRODUCT) + 2 (else-if branch) + 1 + 1 = 5 hits, rate
        // 25.
        val emulator = Emulator(5, Default)

        // 1, PRODUCT Check
        val PRODUCT = Build.PRODUCT
        // Build.PRODUCT : sdk google_sdk sdk_x86
        if (PRODUCT.contains("sdk")) {
            emulator.increaseRate("Build.PRODUCT = $PRODUCT")
        }

        // 3, Build.BRAND Check
        val BRAND = Build.BRAND
        // BRAND and DEVICE must both start with "generic"; when they do, two hits are added at
        // once.
        if (BRAND.startsWith("generic")) {
            val DEVICE = Build.DEVICE
            if (DEVICE.startsWith("generic")) {
                emulator.increaseRate("Build.BRAND = $BRAND")
                emulator.increaseRate("Build.DEVICE = $DEVICE")
            }
        }

        // 4, Build.MODEL Check
        val MODEL = Build.MODEL
        // Build.MODEL : sdk, google_sdk, AOSP on hammerhead
        if (MODEL == "sdk"
            || MODEL == "google_sdk"
            || MODEL == "Android SDK built for x86_64"
            || MODEL == "Android SDK built for x86"
            || MODEL.contains("Emulator")
        ) {
            emulator.increaseRate("Build.MODEL = $MODEL")
        } else if (MODEL == "sdk_gphone64_x86_64" && PRODUCT == "sdk_gphone64_x86_64") {
            emulator.increaseRate("Build.MODEL = $MODEL")
            emulator.increaseRate("Build.PRODUCT = $PRODUCT")
        }

        // 5, Build.DEVICE Check
        val DEVICE = Build.DEVICE
        // Build.DEVICE : emu64x, emulator
        if (DEVICE == "emu64x") {
            emulator.increaseRate("Build.DEVICE = $DEVICE")
        }

        // 6, emulator Hardware
        val BOARD = Build.BOARD
        // Build.Board : goldfish_x86_64
        if (BOARD == "goldfish_x86_64") {
            emulator.increaseRate("Build.BOARD = " + Build.BOARD)
        }

        return emulator
    }


    /**
     * 에뮬레이터 체크
     *
     * @return Emulator
     */
    fun checkEmulator(): Emulator? {
        val gentcount: Emulator
        val bstcount: Emulator
        val Andycount: Emulator
        val Noxcount: Emulator
        val Memucount: Emulator
        val Koplayerount: Emulator
        val LDPlayercount: Emulator
        val mumucount: Emulator
        val defaultCount: Emulator
        val gppcount: Emulator
        val networkCount: Emulator
        val ucount: Emulator
        gentcount = checkGenymotion()
        bstcount = checkBlueStacks()
        Andycount = checkAndyEmulator()
        Noxcount = checkNoxEmulator()
        Memucount = checkMemuEmulator()
        Koplayerount = checkKoPlayerEmulator()
        LDPlayercount = checkLDPlayerEmulator()
        mumucount = checkMuMuEmulator()
        defaultCount = checkDefaultAndroidEmulator()
        gppcount = checkGPGEmulator()
        networkCount = checkIrreguarNetwork()
        ucount = checkUnknownEmulator()
        // Only these ten profiles compete in the first round; the two fallback checks are kept
        // apart.
        val listEmulator = listOf(
            gentcount,
            bstcount,
            Andycount,
            Noxcount,
            Memucount,
            Koplayerount,
            LDPlayercount,
            mumucount,
            defaultCount,
            gppcount
        )
        // The Unknown and network results are used only when all ten device profiles score 0, so
        // they never win over a nonzero device profile, however high their own rate is.
        val listNetworkEmulator = listOf(ucount, networkCount)

        // Both lists are sorted in place by descending rate, so index 0 holds each list's highest
        // rate at the time of sorting.
        Collections.sort(listEmulator)
        Collections.sort(listNetworkEmulator)
        // Example: Default with 3 hits (15) and Gpg with 1 hit (50) returns the Gpg result. With
        // every rate at 0 in both lists, null is returned.
        if (listEmulator[0].rate > 0) {
            return listEmulator[0]
        } else if (listNetworkEmulator[0].rate > 0) {
            return listNetworkEmulator[0]
        }
        return null
    }

    protected fun checkGPGEmulator(): Emulator {
        // Weight 50 is the largest here: one hit gives 50, which is more than the Andy profile's
        // maximum of 35.
        val emulator = Emulator(50, Gpg)

        // 1, Check FEATURE_X
        if (Android.isGPGEmulator()) {
            emulator.increaseRate("Has System Feature com.google.android.play.feature.HPE_EXPERIENCE")
        }

        // 3, Check Build Model
        val MODEL = Build.MODEL
        if (MODEL.contains("HPE")) {
            emulator.increaseRate("Build.MODEL = $MODEL")
        }
        return emulator
    }

    /**
     * Genymotion 에뮬레이터 검사
     *
     * @return Emulator
     */
    protected fun checkGenymotion(): Emulator {
        // Weight 5; PRODUCT and DEVICE must equal the marker exactly, FINGERPRINT only needs to
        // contain it, and each matching input device or sensor adds its own hit.
        val emulator = Emulator(5, Genymotion)

        // 1, Build.PRODUCT Check
        val PRODUCT = Build.PRODUCT
        if (PRODUCT == "vbox86p") {
            emulator.increaseRate("Build.PRODUCT = $PRODUCT")
        }

        // 2, Build.MANUFACTURER Check
        val MANUFACTURER = Build.MANUFACTURER
        if (MANUFACTURER.contains("Genymotion") ||
            MANUFACTURER.contains("Genymobile")
        ) {
            emulator.increaseRate("Build.MANUFACTURER = $MANUFACTURER")
        }
        // 4, Build.DEVICE Check
        val DEVICE = Build.DEVICE
        if (DEVICE == "vbox86p") {
            emulator.increaseRate("Build.DEVICE = $DEVICE")
        }
        // 7, Build.HARDWARE Check
        val HARDWARE = Build.HARDWARE
        if (HARDWARE == "vbox86") {
            emulator.increaseRate("Build.HARDWARE = $HARDWARE")
        }
        // 7, Build.FINGERPRINT Check
        val FINGERPRINT = Build.FINGERPRINT
        if (FINGERPRINT.contains("vbox86p")) {
            emulator.increaseRate("Build.FINGERPRINT = $FINGERPRINT")
        }

        // 8, InputDevice Genymotion
        val deviceIds = InputDevice.getDeviceIds()
        var deviceName: String
        for (deviceId in deviceIds) {
            val device = InputDevice.getDevice(deviceId)
            if (device != null) {
                deviceName = device.name
                if (deviceName.contains("Genymotion")) {
                    emulator.increaseRate("InputDevice contain " + device.name)
                }
            }
        }


        // 9, Sensor Genymotion
        val sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // TYPE_ALL returns every sensor; each one whose name contains the marker adds one hit.
        val sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL)
        var name: String
        for (sensor in sensorList) {
            if (sensor == null) continue
            name = sensor.name
            if (name.contains("Genymotion")) {
                emulator.increaseRate("Sensor contain " + sensor.name)
            }
        }

        // 10, Check GenyFile "/init.vbox86.rc", "/init.vbox86p.rc"
        if (FileExist("/init.vbox86.rc") == true) emulator.increaseRate("/init.vbox86.rc is Exist")
        if (FileExist("/init.vbox86p.rc") == true) emulator.increaseRate("/init.vbox86p.rc is Exist")

        return emulator
    }

    /**
     * 이더넷 어답터를 사용하는 안드로이드 에뮬레이터 체크
     *
     * @return Emulator
     */
    protected fun checkIrreguarNetwork(): Emulator {
        // Weight 3 with a single possible hit, so the rate is either 0 or 3.
        val emulator = Emulator(3, Network)
        var bEthernet = false
        var bWifi = false
        try {
            val ifs = NetworkInterface.getNetworkInterfaces()
            var ni: NetworkInterface
            while (ifs.hasMoreElements()) {
                ni = ifs.nextElement()
                // Any interface whose name starts with "eth" sets the flag; the loop keeps going,
                // but further matches change nothing.
                if (ni.name.startsWith("eth")) {
                    bEthernet = true
                }
            }
        } catch (e: Exception) {
            // A failure to list interfaces leaves bEthernet false, so this check cannot score.
            com.galvivo.core.Logger.w("[EmulatorDetector] checkIrreguarNetwork()\ne: " + e.message)
        }
        // Without ACCESS_NETWORK_STATE, bWifi stays false and no hit is possible.
        if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            val mConnectivityManager =
                ContextCompat.getSystemService(_activity, ConnectivityManager::class.java)
            if (mConnectivityManager != null) {
                // activeNetwork is null when there is no default network, which also leaves bWifi
                // false.
                val activeNetwork = mConnectivityManager.activeNetwork
                if (activeNetwork != null) {
                    val networkCapabilities =
                        mConnectivityManager.getNetworkCapabilities(activeNetwork)
                    if (networkCapabilities != null) {
                        bWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    }
                }
            }
        }
        // Wifi를 사용하면서 이더넷을 사용하는 경우가 있어서 발생할것으로 보임..
        if (bEthernet && bWifi) {
            emulator.increaseRate("Connect WIFI on Ethernet Adapter")
        }
        return emulator
    }

    /**
     * KoPlayer 여부 확인
     *
     * @return Emulator
     */
    protected fun checkKoPlayerEmulator(): Emulator {
        // Weight 5; BOOTLOADER and HARDWARE are substring tests, while input devices, sensors,
        // files and the launcher package each add separate hits.
        val emulator = Emulator(5, KoPlayer)

        // 1, BOOTLOADER Check
        val BOOTLOADER = Build.BOOTLOADER
        if (BOOTLOADER.contains("Hdragon")) {
            emulator.increaseRate("Build.BOOTLOADER = $BOOTLOADER")
        }
        // 2, Build.HARDWARE Check
        val HARDWARE = Build.HARDWARE
        if (HARDWARE.contains("androidVM_x86")) {
            emulator.increaseRate("Build.HARDWARE = $HARDWARE")
        }

        // 3, InputDevice KoPlayer
        val deviceIds = InputDevice.getDeviceIds()
        var deviceName: String
        for (deviceId in deviceIds) {
            val device = InputDevice.getDevice(deviceId)
            if (device != null) {
                // Kotlin's uppercase() uses the root locale, so this comparison ignores case no
                // matter what locale the device uses.
                deviceName = device.name.uppercase()
                if (deviceName.contains("TTVM")) {
                    emulator.increaseRate("InputDevice contain " + device.name)
                }
            }
        }


        // 4, sensor contain 'TiantianVM'
        val sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL)
        var name: String
        for (sensor in sensorList) {
            if (sensor == null) continue
            name = sensor.name
            if (name.contains("TiantianVM")) {
                emulator.increaseRate("Sensor contain " + sensor.name)
            }
        }

        // 5, Check File
        val KoPlayerFiles = arrayOf(
            "/ueventd.ttVM_x86.rc",
            "/init.ttVM_x86.rc",
            "fstab.ttVM_x86",
            "/ueventd.androidVM_x86.rc",
            "/init.androidVM_x86.rc"
        )
        // Each listed file that exists adds one hit, up to five from this loop.
        for (file in KoPlayerFiles) {
            if (FileExist(file)) {
                emulator.increaseRate("$file is Exist")
            }
        }

        // 6, launcher
        if (isAppInstalled("com.koplay.launcher")) {
            emulator.increaseRate("App Install Package 'com.koplay.launcher'")
        }
        return emulator
    }

    /**
     * LDPlayer 여부 확인
     *
     * @return Emulator
     */
    protected fun checkLDPlayerEmulator(): Emulator {
        // Weight 5, with at most three hits.
        val emulator = Emulator(5, LDPlayer)

        // 1, Build.FINGERPRINT Check
        val FINGERPRINT = Build.FINGERPRINT
        // The "android_x86_64" fingerprint counts only when DEVICE is exactly "aosp", and then
        // adds two hits. The "aosp_marlin" test is separate, so a fingerprint containing both
        // strings on that device gives three hits, rate 15.
        if (FINGERPRINT.contains("android_x86_64")) {
            val DEVICE = Build.DEVICE
            if (DEVICE == "aosp") {
                emulator.increaseRate("Build.FINGERPRINT = $FINGERPRINT")
                emulator.increaseRate("Build.DEVICE = $DEVICE")
            }
        }
        // 2, Build.FINGERPRINT Check
        if (FINGERPRINT.contains("aosp_marlin")) {
            emulator.increaseRate("Build.FINGERPRINT = $FINGERPRINT")
        }

        return emulator
    }

    /**
     * MEmu 에뮬레이터 여부 확인
     *
     * @return Emulator
     */
    protected fun checkMemuEmulator(): Emulator {
        // Weight 5; a BOOTLOADER containing "uboot" is enough for one hit.
        val emulator = Emulator(5, MEmu)

        // 1, Build.BOOTLOADER Check
        val BOOTLOADER = Build.BOOTLOADER
        if (BOOTLOADER.contains("uboot")) {
            emulator.increaseRate("Build.BOOTLOADER = $BOOTLOADER")
        }


        // 3, InputDevice MEmu
        val deviceIds = InputDevice.getDeviceIds()
        var deviceName: String
        for (deviceId in deviceIds) {
            val device = InputDevice.getDevice(deviceId)
            if (device != null) {
                // Uppercasing with the root locale makes the "MEMU" match ignore case.
                deviceName = device.name.uppercase()
                if (deviceName.contains("MEMU")) {
                    emulator.increaseRate("InputDevice contain " + device.name)
                }
            }
        }


        // 6, launcher
        if (isAppInstalled("com.microvirt.launcher") || isAppInstalled("com.microvirt.launcher2")) {
            emulator.increaseRate("App Install Package 'com.microvirt.launcher'")
        }
        return emulator
    }

    /**
     * MuMu 에뮬레이터 여부 확인
     *
     * @return Emulator
     */
    protected fun checkMuMuEmulator(): Emulator {
        // A single-signal check: the rate is either 0 or 5.
        val emulator = Emulator(5, MuMu)

        // 1, Check ON Installed Package 'com.mumu.launcher' or 'com.mumu.store'
        if (isAppInstalled("com.mumu.launcher") || isAppInstalled("com.mumu.store")) {
            emulator.increaseRate("App Install Package 'com.mumu.launcher' or 'com.mumu.store'")
        }
        return emulator
    }

    /**
     * Nox 에뮬레이터 확인
     *
     * @return Emulator
     */
    protected fun checkNoxEmulator(): Emulator {
        // Weight 5; each matching input device adds one hit, and the file and package tests add
        // one each.
        val emulator = Emulator(5, Nox)

        // 6, InputDevice Nox
        val deviceIds = InputDevice.getDeviceIds()
        var deviceName: String
        for (deviceId in deviceIds) {
            val device = InputDevice.getDevice(deviceId)
            if (device != null) {
                // The device name is uppercased with the root locale, so "nox" in any case
                // matches.
                deviceName = device.name.uppercase()
                if (deviceName.contains("NOX")) {
                    emulator.increaseRate("InputDevice contain " + device.name)
                }
            }
        }

        // 8, Check NoxFile "/init.nox.rc"
        if (FileExist("/init.nox.rc")) {
            emulator.increaseRate("/init.nox.rc is Exist")
        }

        // 9, Check WiFi state when an Android ID is available
        if (Android.internalGetAndroidId() != null
            && _activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
        ) {
            val wifi = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifi.isWifiEnabled
        }

        // 10, Check vphone.launcher
        if (isAppInstalled("com.vphone.launcher")) {
            emulator.increaseRate("com.vphone.launcher")
        }
        return emulator
    }

    /**
     *
     * @return 언노운 에뮬레이터
     */
    protected fun checkUnknownEmulator(): Emulator {
        // Weight 1, so the rate equals the number of hits.
        val emulator = Emulator(1, Unknown)

        // 1, Build.PRODUCT Check
        val PRODUCT = Build.PRODUCT
        if (PRODUCT.contains("ttVM_Hdragon") || PRODUCT.contains("Droid4X")) {
            emulator.increaseRate("Build.PRODUCT = $PRODUCT")
        }
        // 2, Build.MANUFACTURER Check
        val MANUFACTURER = Build.MANUFACTURER
        // The "unknown" test is case-sensitive and only needs to be a substring of MANUFACTURER.
        if (MANUFACTURER.contains("unknown") || MANUFACTURER
                .contains("TiantianVM")
        ) {
            emulator.increaseRate("Build.MANUFACTURER = $MANUFACTURER")
        }
        // 3, Build.BRAND Check
        val BRAND = Build.BRAND
        if (BRAND == "generic" || BRAND == "generic_x86") {
            emulator.increaseRate("Build.BRAND = $BRAND")
        }
        // 4, Build.DEVICE Check
        val DEVICE = Build.DEVICE
        if (DEVICE == "Droid4X" || DEVICE == "ttVM_Hdragon") {
            emulator.increaseRate("Build.DEVICE = $DEVICE")
        }
        // 5, Build.MODEL Check
        val MODEL = Build.MODEL
        if (MODEL == "Droid4X" || MODEL == "TiantianVM") {
            emulator.increaseRate("Build.MODEL = $MODEL")
        }
        // 7, Build.HARDWARE Check
        val HARDWARE = Build.HARDWARE
        if (HARDWARE == "goldfish" || HARDWARE.contains("ttVM_x86")) {
            emulator.increaseRate("Build.HARDWARE = $HARDWARE")
        }
        // 8, Build.FINGERPRINT Check
        val FINGERPRINT = Build.FINGERPRINT
        // Any of the three substrings gives a single hit, not one per substring; "generic" and
        // "test-keys" can also appear in fingerprints of builds that are not emulators.
        if (FINGERPRINT.contains("ttVM_Hdragon")
            || FINGERPRINT.contains("generic")
            || FINGERPRINT.contains("test-keys")
        ) {
            emulator.increaseRate("Build.FINGERPRINT = $FINGERPRINT")
        }


        // 9, os.version Check
        try {
            val os_version = System.getProperty("os.version")
            if (os_version != null) {
                if (os_version.contains("")) {
                    // result is not counted
                }
            }
        } catch (e: Exception) {
            com.galvivo.core.Logger.w("[EmulatorDetector] checkUnknownEmulator()\ne: " + e.message)
        }


        // 10 file test
        val checkFiles = arrayOf(
            "/ueventd.android_x86_64.rc",
            "/init.android_x86_64.rc"
        )
        // Each file that exists adds one hit.
        for (file in checkFiles) {
            if (FileExist(file)) {
                emulator.increaseRate("$file is Exist")
            }
        }

        // x86 architecture reported by a Samsung device
        try {
            // os.arch comes back as a platform type; if it is null, contains() throws inside this
            // try, and the exception is logged and adds no hit.
            val os_arch = System.getProperty("os.arch")
            if (os_arch.contains("x86") || os_arch.contains("i686")) {
                val model = Build.MODEL
                // Despite its name, manufacturer holds Build.BRAND; the real Build.MANUFACTURER is
                // tested separately on the next lines.
                val manufacturer = Build.BRAND
                // An x86 architecture combined with any one of the three model, brand or
                // manufacturer matches adds one hit in total.
                if (model.startsWith("SM-") || manufacturer.lowercase().contains("samsung")
                    || Build.MANUFACTURER.lowercase().contains("samsung")
                ) {
                    emulator.increaseRate("Architecture and manufacturer do not match")
                }
            }
        } catch (e: Exception) {
            com.galvivo.core.Logger.w("[EmulatorDetector] checkUnknownEmulator() check os \ne: " + e.message)
        }

        return emulator
    }

    /**
     * Device 정보 Log
     * emulator Detect 정보
     *
     * @return String
     */
    fun getDeviceListing(): String {
        // Builds a multi-line report of device state by appending sections in a fixed order; it
        // does not call or affect the scoring methods.
        var result = ""

        // BuildInfo 정보를 통해서 TEST 가능
        result += "\n BuildInfo\n"
        result += "\n  Build.PRODUCT: " + Build.PRODUCT
        result += "\n  Build.MANUFACTURER: " + Build.MANUFACTURER
        result += "\n  Build.BRAND: " + Build.BRAND
        result += "\n  Build.DEVICE: " + Build.DEVICE
        result += "\n  Build.MODEL: " + Build.MODEL
        result += "\n  Build.HARDWARE: " + Build.HARDWARE
        result += "\n  Build.FINGERPRINT: " + Build.FINGERPRINT


        // input device
        result += "\n InputDevice Lists\n"
        val deviceIds = InputDevice.getDeviceIds()
        for (deviceId in deviceIds) {
            // An id whose device has gone away returns null from getDevice and is skipped.
            val inputDevice = InputDevice.getDevice(deviceId)
            if (inputDevice != null) result += "\n  InputDevice name [" + inputDevice.name + "]\n"
        }


        // sensor list
        result += "\n SensorDevice Lists\n"
        val sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL)
        for (sensor in sensorList) {
            result += "\n  SensorDevice name [" + sensor.name + "]"
        }


        // wifi
        result += "\n Network WIFI Info\n"
        // Only the permission state is written for this section.
        if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            result += "\n  ACCESS_WIFI_STATE : PERMISSION_GRANTED"
            val wifi = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifi.wifiState
        } else {
            result += "\n  ACCESS_WIFI_STATE : PERMISSION_DENIED"
        }


        // ROOT File Lists
        result += "\n RootFile Lists\n"
        try {
            // getRootDirectory returns the system root. If list() returns null, iterating it
            // throws, and the catch below logs that and skips the rest of this section.
            val rootFile = Environment.getRootDirectory()
            val FileLists = rootFile.list()
            for (fn in FileLists) {
                result += "  " + rootFile.path + "/" + fn + "\n"
            }
            // "/" is listed as well when the system root is a different directory; each entry is
            // written as "/" followed by its name.
            if (rootFile.path != "/") {
                val RootFile2 = File("/")
                val RootFile2List = RootFile2.list()
                for (fn in RootFile2List) {
                    result += "  " + RootFile2.path + fn + "\n"
                }
            }
        } catch (e: Throwable) {
            com.galvivo.core.Logger.w("[EmulatorDetector] FileExist()\ne: " + e.message)
        }


        // context path : 경로를 통해서도 구분 가능할 수 있음
        result += "\n Context Path Lists\n"
        // dataDir requires API 24 or higher.
        result += "\n  Context.getFilesDir() : " + _activity.filesDir
        result += "\n  Context.getDataDir() : " + _activity.dataDir

        result += "\n  Context.getCacheDir() : " + _activity.cacheDir
        // One line for each external media directory, so this may write no lines at all.
        for (path in _activity.externalMediaDirs) {
            result += "\n  Context.getExternalMediaDirs() : $path"
        }
        result += "\n  Context.getExternalCacheDir()  : " + _activity.externalCacheDir
        result += "\n  Context.getExternalFilesDir(null) : " + _activity.getExternalFilesDir(null)
        result += "\n  Context.getExternalFilesDir(DIRECTORY_PICTURES) : " + _activity.getExternalFilesDir(
            Environment.DIRECTORY_PICTURES
        )
        result += "\n  Context.getExternalFilesDir(DIRECTORY_DCIM) : " + _activity.getExternalFilesDir(
            Environment.DIRECTORY_DCIM
        )
        result += "\n Environment Path Lists\n"
        val READ_EXTERNAL_STORAGE =
            _activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (READ_EXTERNAL_STORAGE) {
            result += "\n  READ_EXTERNAL_STORAGE : PERMISSION_GRANTED"
        } else {
            result += "\n  READ_EXTERNAL_STORAGE : PERMISSION_DEINED"
        }
        // Without READ_EXTERNAL_STORAGE, every public-directory listing below is skipped.
        if (READ_EXTERNAL_STORAGE) {
            result += "\n Environment.getDownloadCacheDirectory() : " + Environment.getDownloadCacheDirectory()
            result += "\n Environment.getExternalStorageState() : " + Environment.getExternalStorageState()

            var dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            result += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : $dir"
            result += "\n Environment.getExternalStorageState(DIRECTORY_PICTURES) : " + Environment.getExternalStorageState(
                dir
            )
            // File List 구성
            if (dir.exists()) {
                val files = dir.listFiles()
                if (files != null) {
                    for (file2 in files) result += "\n  " + file2.name
                }
            }
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            result += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : $dir"
            result += "\n Environment.getExternalStorageState(DIRECTORY_DCIM) : " + Environment.getExternalStorageState(
                dir
            )
            // File List 구성
            if (dir.exists()) {
                // DCIM is walked one level deep: each entry and its direct children are written at
                // the same indentation.
                val dcimEntries = dir.listFiles()
                if (dcimEntries != null) {
                    for (entry in dcimEntries) {
                        result += "\n  " + entry.name
                        if (entry.isDirectory) {
                            val files = entry.listFiles()
                            if (files != null) {
                                for (file2 in files) result += "\n  " + file2.name
                            }
                        }
                    }
                }
            }
        }

        // PackageManager Features
        result += "\n PackageManager.getSystemAvailableFeatures()"
        val packageManager = _activity.packageManager
        for (fe in packageManager.systemAvailableFeatures) {
            // A FeatureInfo with a null name describes an OpenGL ES version instead of a named
            // feature, so it goes to the else branch.
            if (fe.name != null && packageManager.hasSystemFeature(fe.name)) {
                if (fe.flags > 1) {
                    result += "\n  Requested " + fe.name
                } else {
                    result += "\n  Not Requested " + fe.name
                }
            } else {
                result += "\n  OpenGL ES : " + fe.reqGlEsVersion + "/" + fe.glEsVersion
            }
        }


        // OpenGLES Version
        val activityManager = _activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val configurationInfo = activityManager.deviceConfigurationInfo
        val reqGlEsVersion = configurationInfo.reqGlEsVersion
        // reqGlEsVersion keeps the major version in the high 16 bits and the minor version in the
        // low 16 bits. The infix and and shr share precedence and run left to right: 0x00030002
        // and -0x10000 gives 0x00030000, and shr 16 gives 3; the low half gives 2, so the text is
        // "3.2".
        val glESVersion =
            Integer.toString(reqGlEsVersion and -0x10000 shr 16) + "." + (reqGlEsVersion and 0x0000FFFF)
        result += "\n  OpenGL ES Version: $glESVersion"


        // enviorment
        result += "\n System.getenv()"
        // Every environment variable is appended as a "key = value" line.
        for ((key, value) in System.getenv()) result += "\n  $key = $value"


        // getProperties
        result += "\n System.getProperties()"
        val property = System.getProperties()
        // stringPropertyNames includes inherited defaults but only entries whose key and value are
        // both strings.
        for (key in property.stringPropertyNames()) result += "\n  $key = " + property.getProperty(
            key
        )
        return result
    }
}

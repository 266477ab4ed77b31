/*
 * Counts down a maintenance wait in whole seconds, starting from the model's remaining time and
 * publishing it through LiveData; the nested Factory passes that model in at construction.
 */
package com.galvivo.auth

import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Suppress("UNCHECKED_CAST")
class MaintenanceViewModel(val maintenanceModel: MaintenanceDialog.MaintenanceModel) : ViewModel() {
    private val _remainingTime : MutableLiveData<Int> = MutableLiveData()
    val remainingTime: LiveData<Int>
        get() = _remainingTime

    init {
        _remainingTime.value = maintenanceModel.remainingTime
    }

    fun updateRemainingTime() {
        viewModelScope.launch {
            try {
                // The end point is fixed once on the monotonic clock, so a late tick cannot add
                // drift: 5 s left at 1000 ms gives endTime 6000.
                val endTime: Long = SystemClock.elapsedRealtime() + checkNotNull(_remainingTime.value) * 1000L
                // The loop keeps running at zero, so the last value it emits is negative, about
                // -1.
                while(checkNotNull(_remainingTime.value) >= 0) {
                    delay(1000)
                    // The value is rounded, not truncated: 4.6 s left shows as 5.
                    _remainingTime.value = ((endTime - SystemClock.elapsedRealtime()) / 1000.0).roundToInt()
                }
            } catch (e: Throwable) {
                // This also catches the cancellation when viewModelScope is cleared, and logs it
                // instead of rethrowing.
                LoggerImpl.w("[MaintenanceViewModel] updateRemainingTime() exception: ${e.message}")
            }
        }
    }

    class Factory(private val initMaintenanceModel : MaintenanceDialog.MaintenanceModel) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            if (modelClass.isAssignableFrom(MaintenanceViewModel::class.java)) {
                return MaintenanceViewModel(initMaintenanceModel) as T
            }
            throw IllegalArgumentException("Unknown class $modelClass")
        }
    }
}

package com.zalteria.app.api

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zalteria.app.Prefs
import com.zalteria.app.classes.VKUser
import com.zalteria.app.fcm.FCMService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// Custom LiveData class for VK users with built-in loading and error handling
class UsersLiveDataKt(private val fragment: Fragment) : LiveData<Boolean>(false) {

    // Use AtomicReference for thread-safe access
    private val users = AtomicReference<List<VKUser>>(mutableListOf())
    private val isLoading = AtomicBoolean(false)
    private val loadingException = AtomicReference<Exception?>(null)

    /**
     * The launched loop calls update() every time the fragment reaches RESUMED and stops when the
     * fragment's lifecycle is destroyed.
     */
    fun requestUpdateOnResume() {
        fragment.lifecycleScope.launch {
            // Use lifecycle-aware coroutine scope
            fragment.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                update()
            }
        }
    }

    // Update users with coroutines
    fun update() {
        // A load already in progress is not restarted, so repeated resumes do not stack requests.
        if (!isLoading.compareAndSet(false, true)) return

        fragment.lifecycleScope.launch(Dispatchers.IO) {
            updateUser()
        }
    }

    private fun updateUser() {
        isLoading.set(true)
        loadingException.set(null)
        // The Boolean value carries no meaning by itself; each flip only signals observers to
        // re-read isLoading, hasError and users. Posting before and after a load always produces a
        // change.
        postValue(!value!!)

        try {
            var token = Prefs.getToken()
            if (token == null) {
                token = API.createToken()
                if (token == null) {
                    // Without a token, the list is cleared and loading ends with no error set.
                    users.set(mutableListOf())
                    isLoading.set(false)
                    postValue(!value!!)
                    return
                }
                Prefs.setToken(token)
            }

            // Проверить не был ли удален Пуш токен на сервере
            val user = API.me(token)
            // When the server reports no push token, the sent flag is reset so the FCM token is
            // fetched and sent again.
            if (!user.hasPushToken) {
                Prefs.setFCMTokenSent(false)
                FCMService.obtainAndSendToken(token)
            }


            val response = API.getVKUsers(token!!)
            users.set(response)
        } catch (e: Exception) {
            // On failure the previous user list is kept; only the error is recorded.
            loadingException.set(e)
        }

        isLoading.set(false)
        postValue(!value!!)
    }

    // Check if currently loading
    fun isLoading(): Boolean = isLoading.get()

    // Check if there was an error
    fun hasError(): Boolean = loadingException.get() != null

    // Check if users list is not empty
    fun hasUsers(): Boolean {
        val currentUsers = users.get()
        // Reports false for both null and empty lists.
        return currentUsers != null && currentUsers.isNotEmpty()
    }

    // Удобства для получения пользователей
    fun getUsers(): List<VKUser>? = users.get()
}

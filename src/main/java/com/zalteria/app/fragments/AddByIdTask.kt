/*
 * Runs an add-by-id request off the main thread and reports the outcome through Callback. execute
 * launches executeInternal on the IO dispatcher, which shows progress on the main thread, takes a
 * token from Prefs or API.createToken, and calls API.addById with searchQuery. It then switches
 * back to main, hides progress and picks a callback by the result's type. cancel stops the running
 * job and hides progress itself.
 */
package com.zalteria.app.fragments

import com.zalteria.app.Analytics
import com.zalteria.app.Prefs
import com.zalteria.app.api.API
import com.zalteria.app.classes.VKUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddByIdTask(private var callback: Callback, private var searchQuery: String) {

    interface Callback {
        fun onShowProgress()
        fun onHideProgress()
        fun onSuccessSingle()
        fun onSuccessList(searchResults: ArrayList<VKUser>?, searchQuery: String)
        fun onSuccessEmpty()
        fun onError(e: Exception)
    }

    private var job: Job? = null

    /**
     * Each call builds a new scope and overwrites job, so cancel reaches only the latest launch.
     */
    fun execute() {
        job = CoroutineScope(Dispatchers.IO).launch {
            executeInternal()
        }
    }

    fun cancel() {
        job?.let {
            it.cancel()
            callback.onHideProgress()
            job = null
        }
    }

    private suspend fun executeInternal() {
        withContext(Dispatchers.Main) {
            callback.onShowProgress()
        }

        var result: Any? = null
        var exception: Exception? = null

        try {
            var token = Prefs.getToken()

            if (token == null) {
                token = API.createToken()
            }

            // With no token, result stays null, so the else branch reports onSuccessEmpty, not an
            // error.
            if (token != null) {
                result = API.addById(searchQuery, token)
            }
        } catch (e: Exception) {
            exception = e
        }

        withContext(Dispatchers.Main) {
            // Skips every callback after cancellation, because cancel has already hidden progress.
            if (!isActive) return@withContext

            callback.onHideProgress()

            when {
                exception != null -> callback.onError(exception)
                result is VKUser -> {
                    Analytics.trackUserWasAdded()
                    callback.onSuccessSingle()
                }
                // A non-empty list goes to onSuccessList with the query; an empty one counts as no
                // result.
                result is ArrayList<*> -> {
                    if (result.size > 0) {
                        @Suppress("UNCHECKED_CAST")
                        callback.onSuccessList(result as ArrayList<VKUser>, searchQuery)
                    } else {
                        callback.onSuccessEmpty()
                    }
                }
                else -> callback.onSuccessEmpty()
            }
        }

        job = null
    }
}

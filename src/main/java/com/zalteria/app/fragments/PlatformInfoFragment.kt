package com.zalteria.app.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.onlinenotifier.R
import com.zalteria.app.classes.Platform
import com.zalteria.app.classes.VKUser

/**
 * Tells in words the platform a person is on now, or was on during a visit of their history.
 */
class PlatformInfoFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments come from create, and opening without them throws.
        val user: VKUser = requireArguments().getParcelable(EXTRA_USER)!!
        // An absent platform string means "now". It decides both the platform shown and which
        // message is used.
        val visitPlatform = requireArguments().getString(EXTRA_PLATFORM)?.let { Platform.valueOf(it) }
        val platform = visitPlatform ?: user.platform
        // platform_names must list one entry per Platform constant, in declaration order.
        val platformName = resources.getStringArray(R.array.platform_names)[platform.ordinal]
        val message = getString(
            if (visitPlatform == null) R.string.platform_info_now else R.string.platform_info_was,
            user.name, platformName
        )
        // The framework's builder: the Kotlin compile of this build can't resolve appcompat's nested
        // AlertDialog.Builder from the unpacked AAR classes.
        return AlertDialog.Builder(requireContext(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private const val EXTRA_USER = "EXTRA_USER"
        private const val EXTRA_PLATFORM = "EXTRA_PLATFORM"

        /** A null platform stands for the one the person is on now. */
        fun create(user: VKUser, platform: Platform?): PlatformInfoFragment {
            val fragment = PlatformInfoFragment()
            fragment.arguments = Bundle().apply {
                putParcelable(EXTRA_USER, user)
                // Stored as a name so that null can stand for the platform the person is on now.
                putString(EXTRA_PLATFORM, platform?.name)
            }
            return fragment
        }
    }
}

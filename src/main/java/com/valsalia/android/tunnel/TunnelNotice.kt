package com.valsalia.android.tunnel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

/**
 * The settings of a notification channel that decide whether it has been changed.
 */
fun NotificationChannel.facts(): NoticeChannelFacts = NoticeChannelFacts(
    importance = importance,
    userSetImportance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasUserSetImportance(),
    userSetSound = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hasUserSetSound(),
    lockscreenVisibility = lockscreenVisibility,
    vibrates = shouldVibrate(),
    showsBadge = canShowBadge(),
    bypassesDnd = canBypassDnd(),
)

/**
 * The channel the tunnel's notice speaks in: "tunnel" below Android 10 or where the retired
 * channel has been changed from its pristine low-importance settings, else "vpn-status".
 */
fun noticeChannel(sdkInt: Int, retired: NoticeChannelFacts?, pristine: NoticeChannelFacts): String {
    // Below Android 10 the notice always stays on "tunnel".
    if (sdkInt < Build.VERSION_CODES.Q) return "tunnel"
    // Any one setting that differs counts as a change. A null [retired] counts as unchanged and
    // leads to "vpn-status".
    if (retired != null && (
            retired.importance != NotificationManager.IMPORTANCE_LOW ||
                retired.userSetImportance ||
                retired.userSetSound ||
                retired.lockscreenVisibility != pristine.lockscreenVisibility ||
                retired.vibrates != pristine.vibrates ||
                retired.showsBadge != pristine.showsBadge ||
                retired.bypassesDnd != pristine.bypassesDnd
            )
    ) return "tunnel"
    return "vpn-status"
}

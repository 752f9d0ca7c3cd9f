package com.valsalia.android.ui.sites

import com.valsalia.core.models.ResourceResult
import com.valsalia.core.models.ResourceTarget

/** One page row: a target and its direct and VPN results. */
class PageRow(
    val target: ResourceTarget,
    val direct: ResourceResult?,
    val vpn: ResourceResult?,
)

/*
 * Wraps a list of resource targets in one serializable object, as its targets field.
 */
package com.valsalia.core.client

import com.valsalia.core.models.ResourceTarget
import kotlinx.serialization.Serializable

@Serializable
internal data class TargetsWrapper(val targets: List<ResourceTarget>)

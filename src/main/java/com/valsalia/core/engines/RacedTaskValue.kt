/*
 * Awaits the stream task, widening its verdict to nullable for racing.
 */
package com.valsalia.core.engines

import com.valsalia.core.ChildTask

internal suspend fun racedTaskValue(task: ChildTask<StreamVerdict>): StreamVerdict? = task.value()

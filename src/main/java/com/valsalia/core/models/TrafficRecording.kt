/*
 * Holds fixed limits and settings for traffic recording and road checks. It derives a recording's
 * deadline from its start time, and gives Instant a fractional epoch-seconds view, so 1.5 seconds
 * past the epoch reads as 1.5.
 */
package com.valsalia.core.models

import java.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 流量录制的常量
 */
object TrafficRecording {
    /**
     * 单次录制上限（秒）
     */
    const val maxSeconds = 300

    /**
     * 日志记账的上限
     */
    const val logCeiling = 300_000

    /**
     * 大路测量名字数上限
     */
    const val roadCheckMaxNames = 20

    const val roadCheckConcurrency = 4

    /**
     * 大路测量单名超时
     */
    val roadPerNameTimeout = 8.toDuration(DurationUnit.SECONDS)

    /**
     * 大路测量整轮截止
     */
    val roadCheckBudget = 30.toDuration(DurationUnit.SECONDS)

    /**
     * 大路探测读体限额
     */
    const val roadBodyCap = 262144

    /**
     * 录制日志文件名
     */
    const val journalFileName = "traffic-recording.jsonl"

    /**
     * 直连解析器地址
     */
    const val directResolver = "77.88.8.8"

    /**
     * Adds maxSeconds to the start, so a recording started at epoch second 1000 ends at 1300.
     * plusSeconds returns a new Instant and leaves startedAt unchanged.
     */
    fun deadline(startedAt: Instant): Instant = startedAt.plusSeconds(maxSeconds.toLong())

    /**
     * 无应答字节阈值
     */
    const val stalledUnansweredBytes = 4096L
}

/** 自1970年起的秒数，含小数部分 */
val Instant.timeIntervalSince1970: Double
    get() = epochSecond + nano / 1_000_000_000.0

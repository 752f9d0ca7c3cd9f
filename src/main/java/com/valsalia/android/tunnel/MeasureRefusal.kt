package com.valsalia.android.tunnel

/** Why a measurement question was not answered; [wire] is the code sent to the asker. */
enum class MeasureRefusal(val wire: Int) {
    NotInThisBuild(1),
    NoSession(2),
    Failed(3),
    OtherRoad(23),
    OutsideTunnel(30),
    Busy(31),
    TooSoon(32),
    BadQuestion(33),
    SessionChanged(34),
    Cancelled(35),
    /**
     * Negative codes never come back from ofWire.
     */
    NoTunnel(-1),
    TimedOut(-2),
    Closed(-3),
    Stale(-4);

    companion object {
        /** Only positive codes are read back from the wire. */
        fun ofWire(code: Int): MeasureRefusal? = entries.firstOrNull { it.wire == code && it.wire > 0 }
    }
}

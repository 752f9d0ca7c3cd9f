package com.valsalia.android.ui.settings

/**
 * Opens and closes the account pages reachable from the add door.
 */
interface AddDoorPages {
    fun closeMember()

    /**
     * The id selects which member page opens.
     */
    fun openMember(id: Long)

    fun closeCode()

    fun openCode()

    fun closeDevices()

    fun openDevices()

    fun closeSignIns()

    fun openSignIns()

    fun closeInvite()

    fun openInvite()

    fun closeFamily()

    fun openFamily()
}

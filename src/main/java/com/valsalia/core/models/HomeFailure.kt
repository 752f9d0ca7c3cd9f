/*
 * Names eight failure cases as plain constants carrying no data.
 */
package com.valsalia.core.models

enum class HomeFailure {
    Locked, WaitingForApproval, Unreachable, PunchFailed, RelayFailed, Local, Simulator, AddressMoved
}

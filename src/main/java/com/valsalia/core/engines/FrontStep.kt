package com.valsalia.core.engines

import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

/** The front step. Internal — NodeCarryEngine wiring, not a public surface. Runs the given front function
 * against the central candidate's expected host. */
internal class FrontStep(
    private val front: suspend (String, Server, Boolean, ((Long) -> Unit)?) -> NodeCarryStepResult,
    private val central: CentralCandidate,
) {
    /**
     * The host argument comes from the candidate fixed at construction. preferIPv6 and the
     * nullable connector reach front unchanged.
     */
    suspend operator fun invoke(server: Server, preferIPv6: Boolean, connector: ((Long) -> Unit)?): NodeCarryStepResult =
        front(central.expectedHost, server, preferIPv6, connector)
}

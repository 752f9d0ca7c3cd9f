package com.valsalia.android.ui.carry

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.core.logic.OperatorPictureRows
import com.valsalia.core.models.OperatorPicture
import java.time.Instant
import kotlinx.coroutines.CancellationException

/** The operator's picture of one network as the Carry page asked for it, held as Compose state. */
class OperatorPictureAsk {
    var picture by mutableStateOf<OperatorPicture?>(null); private set
    var failure by mutableStateOf<String?>(null); private set
    var askedAt by mutableStateOf<Instant?>(null); private set
    private var askedFor: Pair<String, Long>? = null

    /** Asks [question] for ([country], [asn]); the same network is asked again only on [refresh]. */
    suspend fun ask(country: String, asn: Long, refresh: Boolean, question: suspend (String, Long) -> OperatorPicture) {
        val network = country to asn
        if (!refresh && network == askedFor && failure == null) return
        if (network != askedFor) picture = null
        askedFor = network
        failure = null
        try {
            picture = question(country, asn)
            askedAt = Instant.now()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failure = OperatorPictureRows.failure(e, country, asn)
        }
    }
}

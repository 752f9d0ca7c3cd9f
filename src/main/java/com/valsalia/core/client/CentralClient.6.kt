package com.valsalia.core.client

import com.valsalia.core.coreJson
import com.valsalia.core.models.FeedbackEntry
import com.valsalia.core.models.MintedInvite
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CentralClient {
    suspend fun shareLink(): MintedInvite {
        // The endpoint takes an empty body, and only the response bytes, the first element of the
        // returned pair, are read.
        val bytes = postJSON("/api/devices/me/referral", ByteArray(0), authed = true).first
        return try {
            // Any RuntimeException from decoding, such as malformed JSON or a missing field, is
            // rethrown through decodingFailure tagged with the expected type name, so callers see
            // one failure kind.
            coreJson.decodeFromString(MintedInvite.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("MintedInvite", e)
        }
    }

    suspend fun claimIdentity(email: String, password: String) {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
        }
        postJSON("/api/devices/me/claim-identity", Companion.bytes(body), authed = true)
    }

    suspend fun resetMemberCode(memberID: Long): String {
        val bytes = postJSON("/api/devices/me/family/$memberID/code/rotate", ByteArray(0), authed = true).first
        val out = try {
            coreJson.decodeFromString(CodeResponse.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("CodeResponse", e)
        }
        return out.code
    }

    suspend fun revokeFamilyDevice(memberID: Long, deviceID: Long) {
        postJSON("/api/devices/me/family/$memberID/devices/$deviceID/revoke", ByteArray(0), authed = true)
    }

    /**
     * The let { Unit } drops the response pair so this expression-bodied function returns Unit, as
     * do the two that follow.
     */
    suspend fun setFamilySafe(memberID: Long, on: Boolean) =
        postJSON("/api/devices/me/family/$memberID/safe", bytes(buildJsonObject { put("on", on) }), authed = true).let { Unit }

    suspend fun renameFamilyMember(memberID: Long, label: String) =
        postJSON("/api/devices/me/family/$memberID/rename", bytes(buildJsonObject { put("label", label) }), authed = true).let { Unit }

    suspend fun setFamilySuspended(memberID: Long, on: Boolean) =
        postJSON("/api/devices/me/family/$memberID/suspend", bytes(buildJsonObject { put("on", on) }), authed = true).let { Unit }

    suspend fun deleteFamilyMember(memberID: Long) {
        // DELETE carries no request body, so it is built directly and sent rather than going
        // through postJSON.
        send(authedRequest("/api/devices/me/family/$memberID").delete(null).build())
    }

    suspend fun familyInvite(name: String?, email: String?, expiresIn: String?, maxUses: Long?, passwordless: Boolean = false): MintedInvite {
        val body = coreJson.encodeToString(FamilyInviteBody.serializer(), FamilyInviteBody(name, email, expiresIn, maxUses, passwordless))
            .encodeToByteArray()
        val bytes = postJSON("/api/devices/me/family/invite", body, authed = true).first
        return try {
            coreJson.decodeFromString(MintedInvite.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("MintedInvite", e)
        }
    }

    suspend fun renameDevice(id: Long, description: String) {
        postJSON("/api/devices/$id/rename", bytes(buildJsonObject { put("description", description) }), authed = true)
    }

    /**
     * Returns the server's revoked count for the other devices.
     */
    suspend fun revokeAllOtherDevices(): Long {
        val bytes = postJSON("/api/devices/me/revoke-all", ByteArray(0), authed = true).first
        val out = try {
            coreJson.decodeFromString(RevokedResponse.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("RevokedResponse", e)
        }
        return out.revoked
    }

    suspend fun sendFeedback(entry: FeedbackEntry) {
        postJSON("/api/devices/me/feedback", coreJson.encodeToString(FeedbackEntry.serializer(), entry).encodeToByteArray(), authed = true)
    }
}

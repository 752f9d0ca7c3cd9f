package com.valsalia.android.ui.qr

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.valsalia.android.ui.showInActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The scanner over the camera stand-in, which films the file that valsalia.camera.frames names. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QrScannerScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun cameraAllowed() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After fun noCamera() { System.clearProperty("valsalia.camera.frames") }

    @Test
    fun anInviteLinkFilmedByTheCameraBecomesItsCode() {
        val matrix = QRCodeWriter().encode("https://central.valsalia.test/redeem?code=ab12-cd34", BarcodeFormat.QR_CODE, 240, 240)
        val picture = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 240) for (x in 0 until 240) picture.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xffffff)
        val file = File.createTempFile("invite", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        System.setProperty("valsalia.camera.frames", file.path)
        cameraAllowed()
        var code: String? = null
        showInActivity { QrScannerScreen(onCode = { code = QrResult.resolve(it) }, onCancel = {}) }
        rule.waitUntil(5_000) { rule.waitForIdle(); code != null }
        assertEquals("AB12-CD34", code)
    }

    @Test
    fun withNoCameraTheScreenOffersTheCodeEntryInstead() {
        cameraAllowed()
        var closed = false
        showInActivity { QrScannerScreen(onCode = {}, onCancel = { closed = true }) }
        rule.waitUntil(5_000) { rule.onAllNodesWithTag(QrTags.ENTER_CODE).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(QrTags.ENTER_CODE).performClick()
        assertTrue(closed)
    }
}

/*
 * Drives the PPP secret list, add and edit screens against a router that each test seeds through
 * routerSession with two profiles plus its own secrets. Results are read back with rows filtered
 * by a ?name query. The tests cover the suggested address for a new secret and an edit that keeps
 * the comment's tags while the app's single router connection is held. They also cover the billing
 * badges and the Lunas and Tagih actions, and a cashier who may disable a secret but deletes one
 * only after the admin PIN is answered.
 */
package com.welnonex.mobile.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.welnonex.mobile.data.ApiClient
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.signInKasir
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PppSecretsScreensTest : PppReportScreensSupport() {
    /**
     * paket-10M's [Price:150000] supplies the amount of sale scripts, and profile-isolir lets a
     * secret be shown as isolated.
     */
    private val profiles = "/ppp/profile name=paket-10M comment=[Price:150000]\n/ppp/profile name=profile-isolir\n"

    /** The ⋮ button of a secret card: clickable, with neither text nor a description. */
    private val menuButton = SemanticsMatcher("card menu button") {
        // Excluding editable text keeps text fields out; onNode then requires exactly one match,
        // which holds because each test using it shows one secret.
        it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) &&
            !it.config.contains(SemanticsProperties.ContentDescription) && !it.config.contains(SemanticsProperties.EditableText)
    }

    /**
     * Returns null when the secret is absent, so waits can poll for creation or deletion.
     */
    private fun secret(name: String) = rows("/ppp/secret", "?name" to name).singleOrNull()

    @Test
    fun addSecretCreatesItOnTheRouterWithTheSuggestedAddress() {
        routerSession(profiles + "/ppp/secret name=lama password=x profile=paket-10M remote-address=10.10.10.2\n")
        show { AddPppSecretScreen() }
        waitText("Tambah PPP Secret")
        compose.onNode(hasText("Name") and hasSetTextAction()).performTextInput("baru")
        compose.onNode(hasText("Password") and hasSetTextAction()).performTextInput("rahasia")
        scrollTo("Coordinates (opsional)")
        compose.onNode(hasText("Coordinates (opsional)") and hasSetTextAction()).performTextInput("-6.2, 106.8")
        scrollClick("Simpan Secret")
        compose.waitUntil(WAIT) { secret("baru") != null }
        val s = secret("baru")!!
        // The coordinates are stored in the comment wrapped in angle brackets.
        assertEquals(listOf("rahasia", "10.10.10.3", "<-6.2, 106.8>"), listOf(s["password"], s["remote-address"], s["comment"]))
    }

    @Test
    fun editFromTheMenuUpdatesTheSecretAndKeepsItsTags() {
        routerSession(profiles + "/ppp/secret name=budi password=x profile=paket-10M comment=\"[Due:05] Budi\"\n")
        // The host follows AppState's navigation, so choosing Edit from the menu swaps in the edit
        // screen.
        show { if (AppState.current == Screen.EditPppSecret) EditPppSecretScreen() else PppSecretsScreen() }
        waitText("budi")
        compose.onNode(menuButton).performClick()
        // While the app's router connection is taken, the secret cannot be reloaded, and saving
        // waits for it rather than write the form's empty comment over the secret's tags.
        val connection = ApiClient::class.java.getDeclaredField("connectMutex").apply { isAccessible = true }
            .get(WelnonexRepository::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null)) as Mutex
        // The private connectMutex is read from the static WelnonexRepository.client field (hence
        // get(null)); holding the lock blocks the edit screen's load.
        runBlocking { connection.lock() }
        try {
            compose.onNodeWithText("Edit").performClick()
            // Saving stays disabled while the load is blocked.
            compose.onNodeWithText("Simpan Perubahan").assertIsNotEnabled()
        } finally { connection.unlock() }
        // After unlocking, the load finishes and the form shows the comment's note "Budi".
        compose.waitUntil(WAIT) { compose.onAllNodes(hasText("Budi") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Remote Address (opsional)") and hasSetTextAction()).performTextReplacement("10.10.10.9")
        scrollClick("Simpan Perubahan")
        compose.waitUntil(WAIT) { secret("budi")?.get("remote-address") == "10.10.10.9" }
        // Only the address changed; the [Due:05] tag and the note are kept.
        assertEquals("[Due:05] Budi", secret("budi")!!["comment"])
    }

    @Test
    fun badgesFollowTheTagsAndTheLunasChipMarksPaid() {
        // Expected badges: lunas1 LUNAS (paid this month), tagih1 TAGIH on the 31st, isolir1
        // ISOLIR, and telat1 TELAT.
        routerSession(profiles + """
            /ppp/secret name=lunas1 password=x profile=paket-10M comment="[Paid:$month] [Due:05]"
            /ppp/secret name=telat1 password=x profile=paket-10M comment=[Due:01]
            /ppp/secret name=tagih1 password=x profile=paket-10M comment=[Due:31]
            /ppp/secret name=isolir1 password=x profile=profile-isolir comment="ISOLIR [OldProfile:paket-10M]"
        """.trimIndent())
        show { PppSecretsScreen() }
        waitText("LUNAS")
        scrollTo("TAGIH tgl 31")
        scrollTo("ISOLIR")
        // Day 1 of a month has no earlier due day, so nothing can be late yet.
        if (Calendar.getInstance()[Calendar.DAY_OF_MONTH] > 1) scrollTo("TELAT tgl 1")

        // The search narrows the list to tagih1, so the Lunas button is its own.
        compose.onNode(hasText("Cari Variable...") and hasSetTextAction()).performTextInput("tagih1")
        compose.onNodeWithText("Lunas").performClick()
        dialogButton("Lunas").performClick()
        compose.waitUntil(WAIT) { secret("tagih1")?.get("comment")?.contains("[Paid:$month]") == true }
        waitText("LUNAS")
        // The seed has no sale scripts, so exactly one must exist now, carrying the price of
        // paket-10M.
        val sale = rows("/system/script", "?comment" to "welnonex-ppp").single()["name"]!!
        assertTrue(sale, sale.contains("_|_tagih1_|_150000_|_"))

        // Day 0 is saved as day 1, and the message names the day saved.
        compose.onNodeWithText("Tagih").performClick()
        // The entered 0 is saved as day 1 and written as [Due:1], without the zero padding of
        // [Due:05].
        compose.onNode(hasText("Tanggal (1-28)") and hasSetTextAction()).performTextReplacement("0")
        dialogButton("Simpan").performClick()
        compose.waitUntil(WAIT) { AppState.message == "Hari penagihan disimpan: tanggal 1" }
        assertTrue(secret("tagih1")!!["comment"]!!.contains("[Due:1]"))
    }

    @Test
    fun cashierDisablesFromTheMenuAndDeletesOnlyAfterTheAdminPin() {
        routerSession(profiles + "/ppp/secret name=wati password=x profile=paket-10M\n")
        signInKasir("kasir-uji", "1234")
        show { PppSecretsScreen() }
        waitText("wati")
        compose.onNode(menuButton).performClick()
        // A signed-in cashier's menu offers no Edit entry.
        compose.onNodeWithText("Edit").assertDoesNotExist()
        compose.onNodeWithText("Nonaktifkan").performClick()
        compose.waitUntil(WAIT) { secret("wati")?.get("disabled") == "true" }

        waitText("NONAKTIF")
        compose.onNode(menuButton).performClick()
        compose.onNodeWithText("Hapus").performClick()
        compose.waitUntil(WAIT) { AppState.pinRequest != null }
        // The delete waits on the PIN request, so the secret is still on the router.
        assertTrue(secret("wati") != null)
        // Only when the answer is accepted (the call returns true) does the deletion go ahead.
        assertTrue(AppState.jawabPinAdmin("0000"))
        compose.waitUntil(WAIT) { secret("wati") == null }
    }
}

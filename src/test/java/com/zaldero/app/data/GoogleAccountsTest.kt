/*
 * Runs the view model's Google sign-in, sign-out and account deletion against accounts added to
 * Robolectric's account manager. Each test starts signed out of Firebase with a fresh model and
 * adds device accounts of type com.google. It then triggers an action and waits until accountState
 * is no longer busy before reading its user and issue.
 */
package com.zaldero.app.data

import android.accounts.Account
import android.accounts.AccountManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.zaldero.app.TidyViewModel
import com.zaldero.app.testing.idleUntil
import com.zaldero.app.testing.initializedApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(AndroidJUnit4::class)
class GoogleAccountsTest {
    private val app = initializedApp()
    private lateinit var model: TidyViewModel

    @Before
    fun setUp() {
        // The platform credential service answers nothing here; Credential Manager then uses the manifest's provider.
        ShadowServiceManager.setServiceAvailability("credential", false)
        // Signs out first so that no user carries over from an earlier test.
        FirebaseAuth.getInstance().signOut()
        model = TidyViewModel(app)
    }

    private fun deviceAccount(email: String, name: String) = Account(email, "com.google").also {
        shadowOf(AccountManager.get(app)).addAccount(it)
        // The display name is stored as account user data under the key name.
        AccountManager.get(app).setUserData(it, "name", name)
    }

    private fun settled() = idleUntil { !model.accountState.value.busy }

    private fun signIn(): GoogleAccount {
        model.googleSignIn(app)
        settled()
        return model.accountState.value.user!!
    }

    @Test
    fun signInWithDeviceAccountThenSignOut() {
        deviceAccount("cy@example.com", "Cy Ruiz")
        var signedIn = false
        // The callback fires on success; the next test shows that it is not called when there is
        // no device account.
        model.googleSignIn(app) { signedIn = true }
        idleUntil { signedIn }
        settled()
        val state = model.accountState.value
        assertEquals("cy@example.com" to "Cy Ruiz", state.user?.email to state.user?.name)
        assertNull(state.issue)
        model.googleSignOut()
        settled()
        assertNull(model.accountState.value.user)
    }

    @Test
    fun signInWithoutAccountReportsNoAccount() {
        var signedIn = false
        model.googleSignIn(app) { signedIn = true }
        // With no device account, sign-in ends with the NO_ACCOUNT issue and no user, and
        // dismissing the issue clears it.
        idleUntil { model.accountState.value.issue != null }
        settled()
        assertEquals(AccountIssue.NO_ACCOUNT, model.accountState.value.issue)
        assertEquals(null to false, model.accountState.value.user to signedIn)
        model.dismissAccountIssue()
        assertNull(model.accountState.value.issue)
    }

    @Test
    fun deleteAccountReauthenticatesDeletesAndSignsOut() {
        val ana = deviceAccount("ana@example.com", "Ana")
        // Signs in with the only device account and keeps its user for later comparison.
        val first = signIn()
        // Another Google account on the device cannot reauthenticate Ana, so nothing is deleted.
        AccountManager.get(app).removeAccountExplicitly(ana)
        val bo = deviceAccount("bo@example.com", "Bo")
        model.deleteGoogleAccount(app)
        settled()
        assertEquals(AccountIssue.FAILED to first, model.accountState.value.issue to model.accountState.value.user)
        AccountManager.get(app).removeAccountExplicitly(bo)
        deviceAccount("ana@example.com", "Ana")
        // With the original account back on the device, reauthentication succeeds, the user is
        // deleted, and the state is signed out with no issue.
        model.deleteGoogleAccount(app)
        settled()
        assertEquals(null to null, model.accountState.value.issue to model.accountState.value.user)
        // A deleted user comes back as a new one.
        assertNotEquals(first.uid, signIn().uid)
    }
}

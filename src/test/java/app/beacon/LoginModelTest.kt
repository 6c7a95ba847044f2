/*
 * Checks LoginModel against the test server. A signed-up account can sign out to a null state and
 * log in again to Stage.FULL. Registering a taken handle, or one that breaks the handle rule, sets
 * an error and leaves state null.
 */
package app.beacon

import app.beacon.TestNet.handle
import app.beacon.TestNet.settle
import app.beacon.TestNet.signedIn
import app.beacon.TestNet.user
import app.beacon.core.Account
import app.beacon.core.SecureStore
import app.beacon.core.api.models.Stage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginModelTest {
    @Test fun signUpSignOutAndLogInAgain() = runBlocking {
        val h = handle("me")
        val login = signedIn(h)
        login.signOut(); settle()
        assertNull(login.state)
        login.login(h, TestNet.PW); settle()
        assertEquals(Stage.FULL, login.state)
    }

    @Test fun registerRefusesATakenHandleAndOneBreakingTheRule() = runBlocking {
        // user(h) registers the handle straight through the API, so the model's own attempt
        // collides with it.
        val h = handle("x"); user(h)
        val login = LoginModel(Account(SecureStore(TestNet.app), Shared.crypto, TestNet.base, "t"), this, TestNet.app)
        login.register(h, "X", TestNet.PW); settle()
        assertEquals("このIDは使われています" to null, login.error to login.state)
        // "k-" is refused by the handle rule and reported as errorText("handle").
        login.register("k-", "K", TestNet.PW); settle()
        assertEquals(errorText("handle") to null, login.error to login.state)
    }
}

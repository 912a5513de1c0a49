/*
 * Checks the account store's rules directly, and one stored-token case through the login dialog
 * against StandInServer.
 */
package app.gamesdk;

import static app.gamesdk.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import app.gamesdk.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the login jobs rest on: the saved accounts and the stored-token branch.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @After
    public void settle() {
        GameRun.settle();
    }

    @Test
    public void savedAccountsKeepNewestFirstAndReplaceByName() {
        AccountStore store = AccountStore.getInstance();
        store.init(RuntimeEnvironment.getApplication());
        // Starts from an empty list, since the singleton store may still hold accounts from
        // earlier tests.
        store.saveAccounts(new ArrayList<>());
        store.saveLogin("alpha1", "t1", true);
        store.saveLogin("bravo1", "t2", true);
        // Saving alpha1 again replaces its entry and moves it first, so the list is alpha1 with
        // t3, then bravo1.
        store.saveLogin("alpha1", "t3", true);
        // With false, charlie becomes the last account without joining the list, which stays at
        // two.
        store.saveLogin("charlie", "t4", false);

        List<KeyValue> accounts = store.getAccounts();
        assertEquals(2, accounts.size());
        assertEquals("alpha1", accounts.get(0).getKey());
        assertEquals("t3", accounts.get(0).getValue());
        assertEquals("charlie", store.getLastAccount().getKey());

        // Deleting the last account clears it to an empty key; bravo1, saved with false and then
        // deleted, also leaves the list, so only alpha1 remains.
        store.deleteAccount("charlie");
        assertEquals("", store.getLastAccount().getKey());
        store.saveLogin("bravo1", "t2", false);
        store.deleteAccount("bravo1");
        assertEquals("", store.getLastAccount().getKey());
        assertEquals(1, store.getAccounts().size());
    }

    @Test
    public void aTypedPasswordIsUsedInsteadOfTheStoredToken() {
        Activity game = launch().get();
        String name = newName();
        registerByName(game, name);
        SdkController.getInstance().openPage(SdkController.PageType.LOGIN);
        Dialog login = waitForDialog(LoginDialog.class);
        assertEquals(StandInServer.tokenOf(name), AccountStore.getInstance().getAccounts().get(0).getValue());

        // A typed password is sent instead of the stored token, so the server refuses the wrong
        // one and the dialog stays open.
        type(login, "sdk_login_input_psw", "wrongpw1");
        click(login, "sdk_login_btn_login_user");
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
    }
}

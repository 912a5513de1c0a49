package app.gamesdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved accounts (name and token, newest first) and the last logged-in account, kept in the
 * preferences through PrefStore.
 */
public class AccountStore {
    private static final AccountStore instance = new AccountStore();
    private PrefStore store;

    public static AccountStore getInstance() {
        return instance;
    }

    public void init(Context context) {
        store = new PrefStore(context, SdkConfig.productCode + "_accounts");
    }

    public List<KeyValue> getAccounts() {
        List<KeyValue> accounts = new ArrayList<>();
        try {
            String saved = store.getString("accounts");
            JSONArray array = new JSONArray(saved.isEmpty() ? "[]" : saved);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                accounts.add(new KeyValue(item.getString("name"), item.getString("token")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accounts;
    }

    public void saveAccounts(List<KeyValue> accounts) {
        JSONArray array = new JSONArray();
        try {
            for (KeyValue account : accounts) {
                array.put(new JSONObject().put("name", account.getKey()).put("token", account.getValue()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        store.putString("accounts", array.toString());
    }

    public boolean hasAccounts() {
        return getAccounts().size() > 0;
    }

    /**
     * The last logged-in account; its key is "" when there is none.
     */
    public KeyValue getLastAccount() {
        return new KeyValue(store.getString("last_name"), store.getString("last_token"));
    }

    /**
     * Sets the last account; with addToList it also goes first in the saved list, replacing an
     * entry of the same name.
     */
    public void saveLogin(String name, String token, boolean addToList) {
        store.putString("last_name", name);
        store.putString("last_token", token);
        if (addToList) {
            List<KeyValue> accounts = getAccounts();
            removeByName(accounts, name);
            accounts.add(0, new KeyValue(name, token));
            saveAccounts(accounts);
        }
    }

    /**
     * Drops the account from the list, and from the last account when it is that one.
     */
    public void deleteAccount(String name) {
        List<KeyValue> accounts = getAccounts();
        removeByName(accounts, name);
        saveAccounts(accounts);
        if (name.equals(getLastAccount().getKey())) {
            clearLogin();
        }
    }

    public void clearLogin() {
        store.remove("last_name");
        store.remove("last_token");
    }

    private void removeByName(List<KeyValue> accounts, String name) {
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).getKey().equals(name)) {
                accounts.remove(i);
            }
        }
    }
}

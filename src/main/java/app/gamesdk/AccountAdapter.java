/*
 * Feeds a list view with one row per saved account and shows each KeyValue's key as the row's
 * name. Every row's delete view gets that row's KeyValue as its tag and the one shared delete
 * listener, so the listener learns from view.getTag() which account was tapped. The list is held
 * by reference and read on each call, so changes to it show after the view is refreshed.
 */
package app.gamesdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of saved accounts: the name, and a delete icon whose tag is the row's KeyValue.
 */
class AccountAdapter extends BaseAdapter {
    private final Context context;
    private final List<KeyValue> accounts;
    /**
     * Shared by all rows; when it is set after rows are drawn, only rows bound later get it.
     */
    private View.OnClickListener onDeleteClickListener;

    public AccountAdapter(Context context, List<KeyValue> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        this.onDeleteClickListener = listener;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id names a row slot, not a particular account.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; new rows are inflated from a layout looked up by name
        // through ResourceUtils.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(
                ResourceUtils.getPrefixedResId(context, "layout", "sdk_account_item"), parent, false);
        ((TextView) row.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_account_item_name"))).setText(accounts.get(position).getKey());
        View delete = row.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_account_item_delete"));
        // Tag and listener are set again on every bind, because a recycled row still carries the
        // previous account's tag.
        delete.setTag(accounts.get(position));
        delete.setOnClickListener(onDeleteClickListener);
        return row;
    }
}

package com.miberen.mapapp.whatsnew;

import com.miberen.mapapp.R;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;


import java.util.ArrayList;
import java.util.List;

/**
 * Lists stored messages. The host activity must implement MessageSelectListener to receive clicks.
 * The list is filled only by the background tasks in onResume and loadMessages.
 */
public class WhatsNewListFragment extends Fragment implements AdapterView.OnItemClickListener {

    interface MessageSelectListener {
        void onMessageSelected(Message m);
    }

    private MessageAdapter adapter;
    private ListView listView;

    private static class MessageViewHolder {
        private TextView dateView;
        private TextView titleView;
        private TextView bodyView;
        private ImageView unreadView;
    }

    private static class MessageAdapter extends ArrayAdapter<Message> {

        private final LayoutInflater inflater;

        MessageAdapter(Context context, LayoutInflater inflater, List<Message> messages) {
            // The resource id -1 is never used, because getView inflates its own item layout.
            super(context, -1, messages);
            this.inflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            MessageViewHolder holder;
            // Only new rows are inflated and have their views looked up. Recycled rows reuse the
            // holder stored in the tag.
            if (v == null) {
                v = inflater.inflate(R.layout.whatsnew_message_listitem, parent, false);

                holder = new MessageViewHolder();
                holder.dateView = v.findViewById(R.id.tv_date);
                holder.titleView = v.findViewById(R.id.tv_title);
                holder.bodyView = v.findViewById(R.id.tv_body);
                holder.unreadView = v.findViewById(R.id.iv_unread);
                v.setTag(holder);
            } else {
                holder = (MessageViewHolder) v.getTag();
                if (holder == null) {
                    holder = new MessageViewHolder();
                    v.setTag(holder);
                }
            }

            Message m = getItem(position);
            holder.dateView.setText(m.getDateText());
            holder.titleView.setText(m.getTitle());
            holder.bodyView.setText(com.miberen.mapapp.whatsnew.MessageBodyFormatter.format(m.getBody()));
            // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not
            // it shows.
            holder.unreadView.setVisibility(m.unread ? View.VISIBLE : View.INVISIBLE);

            return v;
        }
    }

    /**
     * resultCode follows syncFromServer: -1 means error or offline, 0 means nothing new, and a
     * value above 0 is the count of messages received.
     */
    static class SyncResult {
        int unreadCount;
        int resultCode;
        ArrayList<Message> messages;
    }

    private void loadMessages() {
        new AsyncTask<Void, Void, SyncResult>() {
            @Override
            protected SyncResult doInBackground(Void... params) {
                SyncResult res = new SyncResult();

                MessageStore store = MessageStore.getInstance(getContext());
                res.resultCode = store.syncFromServer();

                res.messages = store.loadMessages();
                return res;
            }

            @Override
            protected void onPostExecute(SyncResult result) {
                // Only a positive count rebuilds the list. On 0 or -1 the current adapter stays as
                // it is.
                switch (result.resultCode) {
                    case 0:
                        Toast.makeText(getContext(), "No new messages", Toast.LENGTH_SHORT).show();
                        break;
                    case -1:
                        Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        adapter = new MessageAdapter(getContext(), getActivity().getLayoutInflater(), result.messages);
                        listView.setAdapter(adapter);
                }
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 must match the case in onOptionsItemSelected.
        MenuItem item = menu.add(Menu.NONE, 1, 0, R.string.synchronize);
        item.setIcon(R.drawable.ic_sync_white_24dp);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_whatsnew, container, false);

        listView = v.findViewById(android.R.id.list);
        listView.setEmptyView(v.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks that arrive before the first load finishes are ignored.
        if (adapter == null) return;

        Message m = adapter.getItem(position);
        // If the host activity is not a listener, a click does nothing.
        if (getActivity() instanceof MessageSelectListener) {
            ((MessageSelectListener) getActivity()).onMessageSelected(m);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case 1: // Synchronize
                loadMessages();
                return true;

            // Sets every row's read column to 0, then reloads on the calling thread so the unread
            // markers reappear at once.
            case 2: // Mark all unread
                MessageStore store = MessageStore.getInstance(getContext());
                store.markAllUnread();
                adapter = new MessageAdapter(getContext(), getActivity().getLayoutInflater(), store.loadMessages());
                listView.setAdapter(adapter);
                return true;
        }

        // Returning false lets other handlers, such as the activity's Up button, see the item.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        new AsyncTask<Void, Void, SyncResult>() {
            @Override
            protected SyncResult doInBackground(Void... params) {
                MessageStore store = MessageStore.getInstance(getContext());
                SyncResult sr = new SyncResult();
                sr.messages = store.loadMessages();
                sr.unreadCount = store.getUnreadCount();
                return sr;
            }

            @Override
            protected void onPostExecute(SyncResult sr) {
                adapter = new MessageAdapter(getContext(), getActivity().getLayoutInflater(), sr.messages);
                listView.setAdapter(adapter);
            }
        }.execute();
    }
}

/*
 * A process-wide singleton over a SQLite table that stores each message's raw JSON under its
 * numeric id, together with a read flag. syncFromServer asks the server for messages after the
 * highest stored id and inserts them in one transaction. loadMessages parses the rows newest
 * first. markRead and markAllUnread change the flag. The unread count is cached in
 * cachedUnreadCount, where -1 means stale, and every write resets it to -1 so the next
 * getUnreadCount re-queries.
 */
package com.miberen.mapapp.whatsnew;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.BaseColumns;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.HttpUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageStore {

    private static MessageStore instance;

    /**
     * Column names must match those created in MessageDbHelper.onCreate.
     */
    private static final String[] projection = {"_id", "msg_json", "read"};

    private final Context appContext;

    private SQLiteDatabase database;

    private MessageStore(Context context) {
        // Only the application context is kept, so the singleton holds no reference to the
        // activity that created it.
        this.appContext = context.getApplicationContext();
        database = new MessageDbHelper(context).getWritableDatabase();
    }

    /**
     * Only the first caller's context builds the instance; contexts passed later are ignored.
     */
    public static synchronized MessageStore getInstance(Context context) {
        if (instance == null) {
            instance = new MessageStore(context);
        }
        return instance;
    }

    /**
     * Get latest message-id via query and then build the sync uri.
     */
    private String buildSyncUrl() {
        long maxId = queryMaxId();

        StringBuilder url = new StringBuilder();
        url.append("https://messages.example/?format=json");
        url.append("&lang=").append(Locale.getDefault().getLanguage());
        // Requests ids after the newest stored one, so a max id of 57 sends sid=58; if the query
        // fails, maxId is -1 and sid is 0.
        url.append("&sid=").append(Long.toString(maxId + 1));

        return url.toString();
    }

    /**
     * -1 means not yet computed or invalidated by a write.
     */
    private int cachedUnreadCount = -1;

    private int queryUnreadCount() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(").append(BaseColumns._ID).append(") FROM ").append(MessageDbHelper.TABLE_NAME);
        query.append(" WHERE ").append(MessageDbHelper.MESSAGE_READ).append("=0");

        int unreadCount;
        try {
            SQLiteStatement stmt = database.compileStatement(query.toString());
            unreadCount = (int) stmt.simpleQueryForLong();
        } catch (Exception e) {
            AppLog.logException(e);
            // A failure yields -1, which getUnreadCount treats as not cached, so the query is
            // retried on the next call.
            unreadCount = -1;
        }

        return unreadCount;
    }

    private int queryMaxId() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT MAX(").append(BaseColumns._ID).append(") FROM ").append(MessageDbHelper.TABLE_NAME);

        int maxId;
        try {
            SQLiteStatement stmt = database.compileStatement(query.toString());
            maxId = (int) stmt.simpleQueryForLong();
        } catch (Exception e) {
            AppLog.logException(e);
            maxId = -1;
        }

        return maxId;
    }

    public int getUnreadCount() {
        if (cachedUnreadCount == -1) {
            cachedUnreadCount = queryUnreadCount();
        }
        return cachedUnreadCount;
    }

    synchronized void markRead(long messageId) {
        ContentValues values = new ContentValues();
        // Rewrites _id with its own value; only the read flag actually changes.
        values.put(BaseColumns._ID, messageId);
        values.put(MessageDbHelper.MESSAGE_READ, 1);
        database.update(MessageDbHelper.TABLE_NAME, values, BaseColumns._ID + "=?",
                new String[]{Long.toString(messageId)});

        cachedUnreadCount = -1;
    }

    ArrayList<Message> loadMessages() {
        ArrayList<Message> messages = new ArrayList<>();

        // Sorting by id descending lists the newest messages first, because ids come from the
        // server in increasing order.
        Cursor c = database.query(MessageDbHelper.TABLE_NAME, projection, null, null, null, null, BaseColumns._ID + " DESC");
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        try {
                            String msgJson = c.getString(c.getColumnIndex(MessageDbHelper.MESSAGE_JSON));
                            Message m = Message.fromJson(msgJson);
                            // A read value of 0 means unread, matching the column default that new
                            // inserts get.
                            m.unread = c.getInt(c.getColumnIndex(MessageDbHelper.MESSAGE_READ)) == 0;

                            messages.add(m);
                        } catch (JSONException e) {
                            // A row with unparseable JSON is logged and skipped; the remaining
                            // rows are still returned.
                            AppLog.logException(e);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        return messages;
    }

    /**
     * Synchronize.
     *
     * @return 0 = nothing happened, no new message arrived
     * -1 = error
     * > 0 = message count
     */
    public synchronized int syncFromServer() {
        if (appContext == null) return -1;

        ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean connected = (networkInfo != null && networkInfo.isConnected());
        // Returns -1 without a request when there is no connected network.
        if (!connected) return -1;

        String urlStr = buildSyncUrl();

        try {
            String resp = HttpUtils.downloadWithTimeouts(urlStr, "utf8", 1000, 1500);
            JSONObject json = new JSONObject(resp);

            // A response without a "msgs" array throws, which is caught below and returned as -1.
            JSONArray jsonMessages = json.getJSONArray("msgs");
            int count = jsonMessages.length();

            if (count > 0) {
                database.beginTransaction();
                try {
                    // One ContentValues is reused; each pass overwrites both keys, and read is
                    // left out so new rows default to unread.
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < count; i++) {
                        JSONObject msgJson = jsonMessages.getJSONObject(i);
                        values.put(BaseColumns._ID, msgJson.getLong("id"));
                        values.put(MessageDbHelper.MESSAGE_JSON, msgJson.toString());
                        // insert returns -1 instead of throwing when the id already exists, so
                        // such a row is skipped but still counted in the returned total.
                        database.insert(MessageDbHelper.TABLE_NAME, MessageDbHelper.MESSAGE_READ, values);
                    }

                    // If parsing throws partway through the loop, this line is never reached and
                    // endTransaction rolls back every insert of this sync.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

                cachedUnreadCount = -1;
            }

            return count;

        } catch (Exception e) {
            AppLog.logException(e);
            return -1;
        }
    }

    /**
     * Sets every row back to unread.
     */
    synchronized void markAllUnread() {
        ContentValues values = new ContentValues();
        values.put(MessageDbHelper.MESSAGE_READ, 0);

        database.update(MessageDbHelper.TABLE_NAME, values, null, null);

        cachedUnreadCount = -1;
    }

    static class MessageDbHelper extends SQLiteOpenHelper {

        private static final String TABLE_NAME = "whatsnew";

        private static final String MESSAGE_JSON = "msg_json";
        private static final String MESSAGE_READ = "read";

        MessageDbHelper(Context context) {
            // Schema version 1; raising it calls onUpgrade, which currently changes nothing.
            super(context, "whatsnew.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            // _id holds the server's message id rather than a local counter, which is what makes
            // MAX(_id) usable as the sync position.
            sql.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY NOT NULL,");
            sql.append(MESSAGE_JSON).append(" TEXT NOT NULL,");
            sql.append(MESSAGE_READ).append(" INTEGER DEFAULT 0);");

            db.execSQL(sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // first database version -> nothing to do yet
        }
    }

}

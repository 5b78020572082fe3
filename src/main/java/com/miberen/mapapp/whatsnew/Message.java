/*
 * Builds a user message from a server JSON object whose title, body and action labels are objects
 * mapping language codes to text, and keeps the text chosen by MessageFormatter.localize for the
 * device language. It carries the message id, the time in epoch milliseconds, an unread flag and
 * an array of actions. It implements Parcelable so MessageStore's parsed messages can be passed
 * through intents and fragment arguments to the detail screen.
 */
package com.miberen.mapapp.whatsnew;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a user notification message.
 *
 */
class Message implements Parcelable {

    static Message fromJson(String json) throws JSONException {
        return fromJson(new JSONObject(json));
    }

    static Message fromJson(JSONObject json) throws JSONException {
        String lang = Locale.getDefault().getLanguage();

        long msgId = json.getLong("id");
        // The JSON "epoch" value is in seconds and is scaled to milliseconds, so 12 becomes 12000.
        long messageDate = json.getLong("epoch") * 1000l;
        Message m = new Message(msgId, messageDate);

        JSONObject titlesO = json.getJSONObject("title");
        m.title = MessageFormatter.localize(lang, titlesO);

        JSONObject bodyO = json.getJSONObject("body");
        m.body = MessageFormatter.localize(lang, bodyO);

        // Actions are optional: when the key is missing or the array is empty, the field keeps its
        // empty-array initializer.
        if (json.has("actions")) {
            JSONArray actionsJ = json.getJSONArray("actions");
            if (actionsJ != null && actionsJ.length() > 0) {
                int count = actionsJ.length();
                m.actions = new Action[count];
                for (int i = 0; i < count; i++) {
                    JSONObject actionO = actionsJ.getJSONObject(i);
                    // Each label is localized the same way as title and body; a missing "labels",
                    // "type" or "target" throws JSONException and the whole message fails to
                    // parse.
                    String label = MessageFormatter.localize(lang, actionO.getJSONObject("labels"));
                    String type = actionO.getString("type");

                    String target = actionO.getString("target");

                    m.actions[i] = new Action(type, target, label);
                }
            }
        }

        return m;
    }

    public static final Parcelable.Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    private String title;
    private String body;

    private final long messageId;
    private final long epochMillis;

    /**
     * Not written to the parcel, so a message rebuilt from a parcel is always unread;
     * MessageStore.loadMessages sets it from the database read column.
     */
    boolean unread = true;

    private Action[] actions = new Action[]{};

    Message(long mid, long date) {
        this.messageId = mid;
        this.epochMillis = date;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one requires changing
     * the other.
     */
    protected Message(Parcel in) {
        this.messageId = in.readLong();
        this.epochMillis = in.readLong();
        this.title = in.readString();
        this.body = in.readString();
        this.actions = in.createTypedArray(Action.CREATOR);
    }

    long getMessageId() {
        return messageId;
    }

    long getEpochMillis() {
        return epochMillis;
    }

    String getDateText() {
        return MessageFormatter.formatDate(epochMillis);
    }

    String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    String getBody() {
        return body;
    }

    Action[] getActions() {
        return actions;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.messageId);
        dest.writeLong(this.epochMillis);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeTypedArray(this.actions, 0);
    }
}

package ru.zaltevio.mydss.utils;

import android.net.Uri;

/**
 * A link of the form mydss://confirm?user_id=<user>&transaction_id=<id1>,<id2>&callback=<url>.
 * A link naming neither a user nor an operation is INVALID. The outcome is reported by opening
 * <callback>?result=<result>&count=<n>&error=<code>.
 */
public class DeepLink {

    public enum State {
        INIT,
        STARTED,
        FINISHED,
        INVALID
    }

    /**
     * The names are sent verbatim in the callback.
     */
    public enum Result {
        success,
        processed_partially,
        user_canceled,
        error
    }

    private String user_id;
    private String[] transaction_id_list;
    private String callback;
    private State state = State.INVALID;
    private Result result;
    private int count;
    private int error;

    public DeepLink(Uri data) {
        user_id = data.getQueryParameter("user_id");
        String ids = data.getQueryParameter("transaction_id");
        if (ids != null && !ids.trim().isEmpty())
            transaction_id_list = ids.trim().split("\\s*,\\s*");
        callback = data.getQueryParameter("callback");
        if (isUserExist() || transaction_id_list != null && transaction_id_list.length > 0)
            state = State.INIT;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isUserExist() {
        return user_id != null && !user_id.isEmpty();
    }

    public String getUser_id() {
        return user_id;
    }

    public String[] getTransaction_id_list() {
        return transaction_id_list;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Number of operations confirmed or declined through this link.
     */
    public int getCount() {
        return count;
    }

    public void increaseCount() {
        count++;
    }

    /**
     * HTTP code for a server answer, otherwise the SDK error type.
     */
    public void setError(int error) {
        this.error = error;
    }

    public void sendResult() {
        if (callback == null || callback.isEmpty())
            return;
        Uri uri = Uri.parse(callback).buildUpon()
                .appendQueryParameter("result", result != null ? result.name() : "")
                .appendQueryParameter("count", String.valueOf(count))
                .appendQueryParameter("error", String.valueOf(error))
                .build();
        Utils.openUrl(uri.toString());
    }
}

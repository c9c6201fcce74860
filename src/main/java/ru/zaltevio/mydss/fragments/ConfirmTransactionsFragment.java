/*
 * Runs a confirm-or-decline session over the PayControl keys that have a non-empty interaction
 * URL. Keys are queued, each key's pending transaction ids are fetched and queued, and each id is
 * shown on a transaction screen in turn. Control passes from getKeys or getKeyForDeepLink to
 * getKey, checkHandle, getTransactionList and confirmTransactions, and every outcome ends on a
 * child screen opened through openError or FragmentSystem. The queues, counters and current key
 * live in fields that the asynchronous SDK callbacks share. A pending deep link limits the session
 * to one user and a preset list of ids, and its result is sent in onDestroyView.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.PayControl;
import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISListTransactionsCallback;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCISTransactionDataCallback;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import java.util.ArrayList;
import java.util.Iterator;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.push.PayControlMessagingService;
import ru.zaltevio.mydss.push.PushItem;
import ru.zaltevio.mydss.utils.DeepLink;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;

public class ConfirmTransactionsFragment extends CPFragment {

    /**
     * Queue of keys still to process; getKey takes from the front, so its size tells how many keys
     * remain after the current one.
     */
    private ArrayList<KeyInfo> keys = new ArrayList<>();
    /**
     * Queue of transaction ids still to show for currentkey; confirmTransactions removes from the
     * front, and nextKey clears it to skip the rest.
     */
    private ArrayList<String> currentTransactions = new ArrayList<>();

    /**
     * Key whose transactions are being handled; set in getKey, read by callbacks and delayed
     * runnables at run time, and reset to null by closeAll.
     */
    private PCKey currentkey;
    private Transaction currentTransaction;

    /**
     * Totals captured when a queue is filled; the toolbar position is the total minus the
     * remaining queue size. count_transaction_confirmed adds up the ids fetched across all keys in
     * the session.
     */
    private int count_transactions, count_keys, count_transaction_confirmed;

    /**
     * Time at which the last confirm or decline request started; the five-second timer uses it to
     * shorten the code screen's countdown.
     */
    private long startConfirmTime;
    /**
     * True while a confirm or decline request is unanswered; the success and error handlers clear
     * it so that the five-second timer opens the code screen only if no answer has come.
     */
    private boolean isOpenViewCode;

    /**
     * Stores the theme id at once but applies it 300 ms later on the activity handler; a null id
     * selects the default theme instead of a keyed one.
     */
    public void loadTheme(final String id) {
        try {
            getThemeHelper().setCurrentThemeId(id);
            getMainActivity().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (id == null) {
                            applyDefaultTheme();
                        } else {
                            applyTheme();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initInterface(View v, Bundle savedInstanceState) {
        DeepLink deepLink = getMainActivity().getSharedSystem().getDeepLink();
        // A deep link is used only while it is in INIT state; moving it to STARTED here means a
        // recreated view falls through to the ordinary key listing.
        if (deepLink != null && deepLink.getState() == DeepLink.State.INIT) {
            getMainActivity().getSharedSystem().getDeepLink().setState(DeepLink.State.STARTED);
            // When the link names a user, only that user's keys are loaded; otherwise the session
            // covers every key with an interaction URL.
            if (deepLink.isUserExist()) {
                getKeyForDeepLink(deepLink.getUser_id());
            } else {
                getKeys(true, true);
            }
        } else {
            getKeys(true, true);
        }

        PayControlMessagingService.hideAllNotifications(getContext());

    }

    /**
     * Unlike getKeys, this adds no push filtering and no empty-list error: when no key matches,
     * getKey runs with an empty queue and shows the no-transactions message. The user id is
     * compared without regard to case.
     */
    private void getKeyForDeepLink(final String user_id) {
        MainActivity.getActivity().getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {
                keys.clear();
                for (KeyInfo keyInfo : keyInfos) {
                    if (keyInfo.getInteractionExternalURL() != null && !keyInfo.getInteractionExternalURL().isEmpty()) {
                        if (keyInfo.getUserId().equalsIgnoreCase(user_id)) {
                            keys.add(keyInfo);
                        }
                    }
                }

                // Setting count_keys before getKey lets getKey show the first key as position 1 of
                // count_keys.
                count_keys = keys.size();

                LogSystem.e(getLogTag(), "==== getKeys()::count_keys = " + count_keys);

                getKey();
            }

            @Override
            public void error(PCError pcError) {
                // Any listing failure is shown as the empty-keys message, not as a server error.
                openError(ViewErrorFragment.ErrorType.Info, getMainActivity().getString(R.string.txt_confirm_transactions_keys_empty), null);
            }
        });
    }

    @Override
    public void onDestroyView() {

        // If a deep link is still pending when the view goes away, a result is always sent. When
        // none was set, a positive count of handled operations gives processed_partially and zero
        // gives user_canceled.
        if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
            if (MainActivity.getActivity().getSharedSystem().getDeepLink().getResult() == null) {
                MainActivity.getActivity().getSharedSystem().getDeepLink().setResult(
                        MainActivity.getActivity().getSharedSystem().getDeepLink().getCount() > 0 ? DeepLink.Result.processed_partially : DeepLink.Result.user_canceled
                );
            }

            MainActivity.getActivity().getSharedSystem().getDeepLink().sendResult();
        }
        // The link is dropped even when it was null, so a later session never reuses its state.
        MainActivity.getActivity().getSharedSystem().setDeepLink(null);

        // The session's screens replace each other in this view's container, but in the
        // activity's manager: the last one goes with the view.
        FragmentManager manager = MainActivity.getActivity().getSupportFragmentManager();
        Fragment child = manager.findFragmentById(R.id.layout_confirm_transactions);
        if (child != null)
            manager.beginTransaction().remove(child).commitAllowingStateLoss();

        super.onDestroyView();
    }

    @Override
    public void orientationChanged() {

    }


    /**
     * Restarts from scratch: closes any child screen, shows the all-closed message, resets every
     * queue and counter, then lists keys again and proceeds to the first key.
     */
    public void startOver() {
        popFragment();
        closeAll();
        getKeys(true, true);
    }

    /**
     * Pops once only when one of the four child screens is open, so it can be called freely
     * without popping this fragment itself.
     */
    private void popFragment() {
        if (FragmentSystem.getViewCodeFragment() != null ||
                FragmentSystem.getViewEnterPwdFragment() != null ||
                FragmentSystem.getViewErrorFragment() != null ||
                FragmentSystem.getViewTransactionFragment() != null) {
            FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        }
    }

    /**
     * Closes the current child screen now and opens the error screen 250 ms later. The screen is
     * opened only if this fragment is still added, active and has a view by then, so a result that
     * comes after the user has left is dropped.
     */
    public void openError(final ViewErrorFragment.ErrorType type, final String error, final String mes) {

        LogSystem.e(getLogTag(), "openError::error = " + error);

        popFragment();

        MainActivity.getActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (MainActivity.getActivity() != null &&
                        FragmentSystem.getConfirmTransactionsFragment() != null &&
                        FragmentSystem.getConfirmTransactionsFragment().isAdded() &&
                        FragmentSystem.getConfirmTransactionsFragment().isActive() &&
                        FragmentSystem.getConfirmTransactionsFragment().getView() != null) {

                    LogSystem.e(getLogTag(), "openError::openViewErrorFragment");

                    // currentkey may be null here after closeAll() reset it.
                    FragmentSystem.openViewErrorFragment(type, error, mes, currentkey, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                }
            }
        }, 250);


    }

    /**
     * isGetKey chooses whether to move on to the first key after listing; isError chooses whether
     * an empty list or a failure is reported. getKey and the success handlers pass false for
     * isError so that a background refresh stays silent.
     */
    private void getKeys(final boolean isGetKey, final boolean isError) {
        try {
            LogSystem.e(getLogTag(), "==== getKeys()");

            MainActivity.getActivity().getPayControl().listKeys(new PCListKeysCallback() {
                @Override
                public void success(KeyInfo[] keyInfos) {
                    try {
                        // An empty SDK list and a list with no key that has an interaction URL
                        // both give the same empty-keys message.
                        if (keyInfos.length == 0) {
                            if (isError) {
                                openError(ViewErrorFragment.ErrorType.Info, getMainActivity().getString(R.string.txt_confirm_transactions_keys_empty), null);
                            }
                        } else {
                            keys.clear();
                            for (KeyInfo keyInfo : keyInfos) {
                                // Only keys with a non-empty interaction URL take part; other keys
                                // are dropped here.
                                if (keyInfo.getInteractionExternalURL() != null && !keyInfo.getInteractionExternalURL().isEmpty()) {
                                    keys.add(keyInfo);
                                }
                            }
                            if (keys.size() == 0) {
                                if (isError) {
                                    openError(ViewErrorFragment.ErrorType.Info, getMainActivity().getString(R.string.txt_confirm_transactions_keys_empty), null);
                                }
                            } else {
                                // In push mode the keys and the stored push items are matched by
                                // case-insensitive user id. The first pass removes keys that no
                                // push item names, and the second removes push items whose user
                                // has no key left. Example: keys for A and B with push items for B
                                // and C leave key B and push item B.
                                if (getMainActivity().getSharedSystem().isPush()) {
                                    Iterator<KeyInfo> keyIterator = keys.iterator();
                                    while (keyIterator.hasNext()) {
                                        boolean isExist = false;
                                        KeyInfo key = keyIterator.next();
                                        Iterator<PushItem> pushIterator = getMainActivity().getSharedSystem().getPush_ids().iterator();
                                        while (pushIterator.hasNext()) {
                                            PushItem item = pushIterator.next();
                                            if (item.getUserId().equalsIgnoreCase(key.getUserId())) {
                                                isExist = true;
                                                break;
                                            }
                                        }

                                        if (!isExist) {
                                            keyIterator.remove();
                                        }
                                    }

                                    // This pass runs against the already filtered keys, so push
                                    // items for users whose keys lack an interaction URL are
                                    // removed as well.
                                    Iterator<PushItem> pushIterator = getMainActivity().getSharedSystem().getPush_ids().iterator();
                                    while (pushIterator.hasNext()) {
                                        boolean isExist = false;
                                        PushItem item = pushIterator.next();
                                        Iterator<KeyInfo> it = keys.iterator();
                                        while (it.hasNext()) {
                                            KeyInfo key = it.next();
                                            if (item.getUserId().equalsIgnoreCase(key.getUserId())) {
                                                isExist = true;
                                                break;
                                            }
                                        }

                                        if (!isExist) {
                                            pushIterator.remove();
                                        }
                                    }

                                    // Saves the pruned push list.
                                    getMainActivity().getSharedSystem().savePush();
                                }
                                count_keys = keys.size();

                                LogSystem.e(getLogTag(), "==== getKeys()::count_keys = " + count_keys);

                                // count_keys is refreshed even when isGetKey is false, so a
                                // refresh still updates the totals used by the toolbar title.
                                if (isGetKey) {
                                    getKey();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(PCError pcError) {
                    // Listing failures are reported only when isError is set; silent refreshes
                    // ignore them.
                    if (isError) {
                        openError(ViewErrorFragment.ErrorType.Info,
                                getMainActivity().getString(R.string.txt_confirm_transactions_keys_empty),
                                null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the server error with the connection hint as the detail line.
     */
    public void noConnection() {
        openError(ViewErrorFragment.ErrorType.Error, getMainActivity().getString(R.string.msg_error_server), getMainActivity().getString(R.string.msg_error_internet_connection));
    }

    public void errorRequest(ViewErrorFragment.ErrorType type, String error, String mes) {
        openError(type, error, mes);
    }

    /**
     * The back action leaves full-screen transaction view first and only exits to the main screen
     * on a second press. It always returns true.
     */
    @Override
    public boolean close() {
        if (FragmentSystem.getViewTransactionFragment() != null && FragmentSystem.getViewTransactionFragment().isFullScreen()) {
            FragmentSystem.getViewTransactionFragment().closeFullScreen();
        } else {
            // The theme id is cleared only when the helper has no theme or manages several keys,
            // the same condition under which loadTheme is called.
            if (getThemeHelper().isEmpty() || getThemeHelper().isMultipleKeys()) {
                getThemeHelper().setCurrentThemeId(null);
            }
            FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
        }

        return true;
    }

    /**
     * The message is requested before the state is reset, but because openError opens the screen
     * 250 ms later, the error screen gets whatever currentkey holds at that time.
     */
    public void closeAll() {
        openError(ViewErrorFragment.ErrorType.Info, getMainActivity().getString(R.string.txt_all_transactions_close), null);

        keys = new ArrayList<>();
        currentTransactions = new ArrayList<>();
        count_transactions = 0;
        count_transaction_confirmed = 0;
        count_keys = 0;
        currentkey = null;
        currentTransaction = null;
    }

    /**
     * Advances to the next key. With keys left it takes the head, loads its theme, imports the key
     * and checks its handle. With none left the session ends with a summary message.
     */
    public void getKey() {
        if (keys.isEmpty()) {

            // Going back to the default theme applies only when the helper has no theme or manages
            // several keys; a single-theme setup keeps its theme.
            if (getThemeHelper().isEmpty() || getThemeHelper().isMultipleKeys()) {
                loadTheme(null);
            }

            // Push mode without a deep link asks for a fresh list and for getKey again, with
            // errors suppressed, so keys left to handle can continue the session.
            if (getMainActivity().getSharedSystem().isPush() && MainActivity.getActivity().getSharedSystem().getDeepLink() == null) {
                getKeys(true, false);
            }

            // The second check reads keys after that reload request. If the queue is still empty,
            // the message is all-confirmed when any ids were fetched in this session and
            // no-transactions otherwise.
            if (keys.isEmpty()) {
                openError(ViewErrorFragment.ErrorType.Info,
                        getMainActivity().getString(count_transaction_confirmed > 0 ? R.string.msg_all_transactions_confirm : R.string.msg_no_transactions),
                        null);

                // The deep link result is success only when the handled count equals
                // count_transaction_confirmed. Example: 3 ids fetched and 2 handled give
                // processed_partially.
                if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
                    MainActivity.getActivity().getSharedSystem().getDeepLink().
                            setResult(count_transaction_confirmed == MainActivity.getActivity().getSharedSystem().getDeepLink().getCount() ? DeepLink.Result.success : DeepLink.Result.processed_partially);
                }

                MainActivity.getActivity().updatePushBadge(false);
            }
        } else {
            KeyInfo keyInfo = keys.remove(0);

            if (getThemeHelper().isEmpty() || getThemeHelper().isMultipleKeys()) {
                loadTheme(keyInfo.getSystemId());
            }

            // The key is loaded from storage by id; KeyInfo alone cannot sign.
            currentkey = MainActivity.getActivity().getPayControl().importFromStorage(keyInfo.getKeyID());
            // The position is computed after the removal: with count_keys 3 and two keys left, the
            // format gets 1 and 3.
            getMainActivity().setTitle(String.format(getMainActivity().getString(R.string.txt_keys), count_keys - keys.size(), count_keys));
            checkHandle();
        }
    }

    /**
     * Follows a declined operation: counts it on the deep link, clears isOpenViewCode so the
     * pending five-second timer does nothing, lowers the push counter for the key's user and shows
     * a success message. It needs currentkey to be non-null.
     */
    public void declineSuccess() {
        if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
            MainActivity.getActivity().getSharedSystem().getDeepLink().increaseCount();
        }
        MainActivity.getActivity().dismissDialog();
        isOpenViewCode = false;
        getMainActivity().getSharedSystem().decreaseCountForPush(currentkey.getUserId());

        // When the last id of the last key is done, push mode refreshes the keys silently without
        // moving on, and the badge is updated. The session itself continues from the success
        // screen.
        if (currentTransactions.isEmpty() && keys.isEmpty()) {
            if (getMainActivity().getSharedSystem().isPush()) {
                getKeys(false, false);
            }

            MainActivity.getActivity().updatePushBadge(false);
        }

        openError(ViewErrorFragment.ErrorType.Success, getMainActivity().getString(R.string.msg_transaction_decline_success), null);
    }

    /**
     * Same steps as declineSuccess but with the confirmation message; it also needs currentkey to
     * be non-null.
     */
    public void confirmSuccess() {
        if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
            MainActivity.getActivity().getSharedSystem().getDeepLink().increaseCount();
        }
        MainActivity.getActivity().dismissDialog();
        isOpenViewCode = false;
        getMainActivity().getSharedSystem().decreaseCountForPush(currentkey.getUserId());

        if (currentTransactions.isEmpty() && keys.isEmpty()) {
            if (getMainActivity().getSharedSystem().isPush()) {
                getKeys(false, false);
            }

            MainActivity.getActivity().updatePushBadge(false);
        }

        openError(ViewErrorFragment.ErrorType.Success, getMainActivity().getString(R.string.msg_transaction_confirm_success), null);
    }

    /**
     * Drops the current key's remaining ids so that confirmTransactions moves straight to getKey.
     */
    public void nextKey() {
        currentTransactions.clear();

        confirmTransactions();
    }

    /**
     * Shows the next queued id for currentkey, or moves to the next key when the queue is empty.
     * The transaction is loaded through the SDK behind a loading dialog, and each outcome replaces
     * the current child screen.
     */
    public void confirmTransactions() {
        popFragment();

        if (currentTransactions.isEmpty()) {
            getKey();
        } else {
            try {
                String id = currentTransactions.remove(0);

                // Example: count_transactions 4 and three ids left after the removal give position
                // 1 of 4.
                getMainActivity().setTitle(String.format(getMainActivity().getString(R.string.txt_operations), count_transactions - currentTransactions.size(), count_transactions));

                getMainActivity().showDialog(getMainActivity().getString(R.string.txt_get_transaction));
                getMainActivity().getPayControl().doGetTransactionData(currentkey, id, new PCISTransactionDataCallback() {
                    @Override
                    public void error(PCISError pcError) {
                        try {
                            if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
                                // For error type 3 the deep link records the HTTP code; for every
                                // other type it records the type number itself.
                                MainActivity.getActivity().getSharedSystem().getDeepLink().setError(pcError.getType() == 3 ? pcError.getHTTPCode() : pcError.getType());
                                MainActivity.getActivity().getSharedSystem().getDeepLink().setResult(DeepLink.Result.error);
                            }
                            // Type 1 gets the server-or-connection hint. An HTTP 401 gets the
                            // authorization screen. Anything else shows the HTTP payload for type
                            // 3 or the error message otherwise.
                            if (pcError.getType() == 1) {
                                openError(ViewErrorFragment.ErrorType.Error,
                                        getMainActivity().getString(R.string.msg_error_server),
                                        getMainActivity().getString(R.string.msg_error_server_or_internet_connection));
                            } else if (pcError.getHTTPCode() == 401) {
                                openError(ViewErrorFragment.ErrorType.AuthError,
                                        getMainActivity().getString(R.string.msg_error_server_hint),
                                        getMainActivity().getString(R.string.msg_error_auth_code));
                            } else {
                                openError(ViewErrorFragment.ErrorType.Error,
                                        getMainActivity().getString(R.string.msg_error_server),
                                        pcError.getType() == 3 ? pcError.getHTTPPayload() : pcError.getMessage());
                            }

                            MainActivity.getActivity().dismissDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void success(Transaction transaction) {
                        try {
                            // Kept in a field, although the transaction screen receives the object
                            // directly.
                            currentTransaction = transaction;

                            MainActivity.getActivity().dismissDialog();

                            // The loading dialog is closed before the transaction screen replaces
                            // whatever child screen is open.
                            popFragment();

                            FragmentSystem.openViewTransactionFragment(currentTransaction, currentkey, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes sure currentkey has a valid handle before listing transactions; it does nothing when
     * currentkey is null.
     */
    public void checkHandle() {
        if (currentkey != null) {
            if (currentkey.hasValidHandle()) {
                getTransactionList();
            } else {
                // When the handle is not valid, a password is submitted first. On success, and on
                // any error except type 26, the handle is checked again: a valid one goes on to
                // listing, otherwise the password screen opens after the usual 250 ms delay.
                currentkey.submitPassword("11111111", new PCSimpleCallback() {
                    @Override
                    public void error(PCError pcError) {
                        // Error type 26 stops the flow and shows the activity's checksum error; no
                        // password screen is opened.
                        if (pcError.getType() == 26) {
                            getMainActivity().showChecksumError();
                        } else {
                            if (currentkey.hasValidHandle()) {
                                getTransactionList();
                            } else {
                                popFragment();
                                MainActivity.getActivity().getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        FragmentSystem.openViewEnterPwdFragment(currentkey, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                                    }
                                }, 250);
                            }
                        }
                    }

                    @Override
                    public void success() {
                        if (currentkey.hasValidHandle()) {
                            getTransactionList();
                        } else {
                            popFragment();
                            MainActivity.getActivity().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    FragmentSystem.openViewEnterPwdFragment(currentkey, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                                }
                            }, 250);
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the password screen for a specific transaction; isConfirm is passed through so the
     * screen knows whether to confirm or decline.
     */
    public void enterPassword(final PCKey key, final Transaction transaction, final boolean isConfirm) {
        popFragment();

        MainActivity.getActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentSystem.openViewEnterPwdFragment(key, transaction, isConfirm, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
            }
        }, 250);
    }

    /**
     * Fills currentTransactions for currentkey and starts showing them. A started deep link with
     * ids supplies the list itself, otherwise the list is fetched from the server.
     */
    private void getTransactionList() {
        DeepLink deepLink = MainActivity.getActivity().getSharedSystem().getDeepLink();
        // Using the deep link ids moves the link to FINISHED, so only the first key processed
        // takes them; later keys fetch from the server.
        if (deepLink != null && deepLink.getState() == DeepLink.State.STARTED &&
                deepLink.getTransaction_id_list() != null && deepLink.getTransaction_id_list().length > 0) {
            MainActivity.getActivity().getSharedSystem().getDeepLink().setState(DeepLink.State.FINISHED);
            currentTransactions.clear();

            for (String authorize_id : deepLink.getTransaction_id_list()) {
                currentTransactions.add(authorize_id);
            }
            count_transactions = currentTransactions.size();
            // Adds to the running session total that getKey compares against the deep link count.
            count_transaction_confirmed += count_transactions;

            MainActivity.getActivity().dismissDialog();

            confirmTransactions();
        } else {
            MainActivity.getActivity().showDialog(getMainActivity().getString(R.string.txt_get_list_transactions));
            // An empty id array still goes through confirmTransactions, which then moves on to the
            // next key.
            MainActivity.getActivity().getPayControl().doGetTransactionsList(currentkey, new PCISListTransactionsCallback() {
                @Override
                public void success(String[] ids) {
                    currentTransactions.clear();

                    for (String id : ids) {
                        currentTransactions.add(id);
                    }
                    count_transactions = currentTransactions.size();
                    // The push counter for this user is set to the fetched count only on the
                    // server path; the deep link path leaves it unchanged.
                    getMainActivity().getSharedSystem().updateCountForPush(currentkey.getUserId(), count_transactions);

                    count_transaction_confirmed += count_transactions;

                    MainActivity.getActivity().dismissDialog();

                    confirmTransactions();
                }

                @Override
                public void error(PCISError pcError) {
                    if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
                        MainActivity.getActivity().getSharedSystem().getDeepLink().setError(pcError.getType() == 3 ? pcError.getHTTPCode() : pcError.getType());
                        MainActivity.getActivity().getSharedSystem().getDeepLink().setResult(DeepLink.Result.error);
                    }
                    // Non-auth failures here use the QRScan error type, whereas the same failures
                    // while loading a single transaction use Error.
                    if (pcError.getType() == 1) {
                        openError(ViewErrorFragment.ErrorType.QRScan,
                                getMainActivity().getString(R.string.msg_error_server),
                                MainActivity.getActivity().getString(R.string.msg_error_server_or_internet_connection));
                    } else if (pcError.getHTTPCode() == 401) {
                        openError(ViewErrorFragment.ErrorType.AuthError,
                                getMainActivity().getString(R.string.msg_error_server_hint),
                                MainActivity.getActivity().getString(R.string.msg_error_auth_code));
                    } else {
                        openError(ViewErrorFragment.ErrorType.QRScan,
                                getMainActivity().getString(R.string.msg_error_server),
                                pcError.getType() == 3 ? pcError.getHTTPPayload() : pcError.getMessage());
                    }

                    MainActivity.getActivity().dismissDialog();
                }
            });
        }
    }

    /**
     * Handles a failed decline request. The error goes to an open code screen when there is one;
     * otherwise a 401 opens the authorization screen and any other error opens the code screen
     * with the error and no countdown (-1), so the code can still be used.
     */
    public void errorDecline(final String declineCode, final PCKey key, final Transaction transaction, PCISError error) {
        if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
            MainActivity.getActivity().getSharedSystem().getDeepLink().setError(error.getType() == 3 ? error.getHTTPCode() : error.getType());
            MainActivity.getActivity().getSharedSystem().getDeepLink().setResult(DeepLink.Result.error);
        }
        MainActivity.getActivity().dismissDialog();
        isOpenViewCode = false;
        if (FragmentSystem.getViewCodeFragment() != null) {
            FragmentSystem.getViewCodeFragment().errorConfirm(error);
        } else {
            if (error.getHTTPCode() == 401) {
                openError(ViewErrorFragment.ErrorType.AuthError,
                        getMainActivity().getString(R.string.msg_error_server_hint),
                        getMainActivity().getString(R.string.msg_error_auth_code));
            } else {
                MainActivity.getActivity().dismissDialog();
                popFragment();
                FragmentSystem.openViewCodeFragment(declineCode, error, -1, key, transaction, ChooseKeyFragment.Status.Decline, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
            }
        }
    }

    /**
     * Same handling as errorDecline, but for a failed confirmation, and the code screen opens in
     * Confirm status.
     */
    public void errorConfirm(final String confirmationCode, final PCKey key, final Transaction transaction, PCISError error) {
        if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
            MainActivity.getActivity().getSharedSystem().getDeepLink().setError(error.getType() == 3 ? error.getHTTPCode() : error.getType());
            MainActivity.getActivity().getSharedSystem().getDeepLink().setResult(DeepLink.Result.error);
        }
        MainActivity.getActivity().dismissDialog();
        isOpenViewCode = false;
        if (FragmentSystem.getViewCodeFragment() != null) {
            FragmentSystem.getViewCodeFragment().errorConfirm(error);
        } else {
            if (error.getHTTPCode() == 401) {
                openError(ViewErrorFragment.ErrorType.AuthError,
                        getMainActivity().getString(R.string.msg_error_server_hint),
                        getMainActivity().getString(R.string.msg_error_auth_code));
            } else {
                MainActivity.getActivity().dismissDialog();
                popFragment();
                FragmentSystem.openViewCodeFragment(confirmationCode, error, -1, key, transaction, ChooseKeyFragment.Status.Confirm, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
            }
        }
    }

    /**
     * Sends the decline and, for non-offline types, starts a five-second timer. If no answer has
     * cleared isOpenViewCode by then, the code screen opens with the time the code has left.
     */
    public void doDecline(final Transaction transaction, final PCKey key, final String declineCode, final String fullDeclineCode) {
        LogSystem.e(getLogTag(), "doDecline");

        // Set before sending so that a callback arriving at once can clear it before the timer
        // checks.
        isOpenViewCode = true;
        startConfirmTime = System.currentTimeMillis();
        MainActivity.getActivity().showDialog(getMainActivity().getString(R.string.msg_loader_operation_progress));

        decline(transaction, key, declineCode, fullDeclineCode);

        // Offline types are skipped because decline() already opens the code screen itself.
        if (transaction.getTypeConfirmation() != PayControl.TypeConfirmation.Offline) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {

                    LogSystem.e(getLogTag(), "doDecline::isOpenViewCode = " + isOpenViewCode);

                    if (isOpenViewCode) {
                        MainActivity.getActivity().dismissDialog();
                        popFragment();
                        // The expiration interval is multiplied by 1000 to match the elapsed
                        // milliseconds. Example: an interval of 60 and 5020 ms elapsed leave a
                        // 54980 ms countdown.
                        long execTime = System.currentTimeMillis() - startConfirmTime;
                        FragmentSystem.openViewCodeFragment(declineCode, null, key.getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC) * 1000 - execTime, key, transaction, ChooseKeyFragment.Status.Decline, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                    }
                }
            }, 5000);
        }
    }

    /**
     * Confirmation counterpart of doDecline: same flag, dialog and five-second fallback to the
     * code screen, but in Confirm status.
     */
    public void doConfirm(final Transaction transaction, final PCKey key, final String confirmationCode, final String fullConfirmationCode) {
        LogSystem.e(getLogTag(), "doConfirm");

        isOpenViewCode = true;
        startConfirmTime = System.currentTimeMillis();
        MainActivity.getActivity().showDialog(getMainActivity().getString(R.string.msg_loader_operation_progress));

        confirm(transaction, key, confirmationCode, fullConfirmationCode);

        if (transaction.getTypeConfirmation() != PayControl.TypeConfirmation.Offline) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {

                    LogSystem.e(getLogTag(), "doConfirm::isOpenViewCode = " + isOpenViewCode);

                    if (isOpenViewCode) {
                        MainActivity.getActivity().dismissDialog();
                        popFragment();
                        // Same countdown as in doDecline: the interval in milliseconds minus the
                        // time since the request started.
                        long execTime = System.currentTimeMillis() - startConfirmTime;
                        FragmentSystem.openViewCodeFragment(confirmationCode, null, key.getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC) * 1000 - execTime, key, transaction, ChooseKeyFragment.Status.Confirm, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                    }
                }
            }, 5000);
        }
    }

    /**
     * Sends the confirmation code over the channel chosen by the transaction's confirmation type.
     * The full code is sent, while the short code is passed on to any code screen.
     */
    private void confirm(final Transaction transaction, final PCKey key, final String confirmationCode, String fullConfirmationCode) {
        // With no transaction id nothing is sent and no callback runs, so the dialog and
        // isOpenViewCode stay as doConfirm set them.
        if (transaction.getTransactionId() == null || transaction.getTransactionId().isEmpty()) {
            return;
        }

        switch (transaction.getTypeConfirmation()) {
            case OnlineUrl:
                // The request is made only when the key has an online confirm URL; without one
                // this case sends nothing.
                if (key.getOnlineConfirmURL() != null && !key.getOnlineConfirmURL().isEmpty())
                    getPayControl().doSendConfirmationCodeByUrl(key, transaction.getTransactionId(), fullConfirmationCode, null, new PCISSimpleCallback() {
                        @Override
                        public void error(PCISError pcisError) {
                            LogSystem.e("PayControl", "doSendConfirmationCodeByUrl:: " + pcisError.getMessage());

                            errorConfirm(confirmationCode, key, transaction, pcisError);
                        }

                        @Override
                        public void success() {
                            LogSystem.e("PayControl", "doSendConfirmationCodeByUrl:: success");

                            confirmSuccess();
                        }
                    });
                break;
            case OnlinePush:
                // The push channel requires the key's interaction URL instead.
                if (key.getInteractionExternalURL() != null && !key.getInteractionExternalURL().isEmpty())
                    getPayControl().doSendConfirmationCodeByPush(key, transaction.getTransactionId(), fullConfirmationCode, null, new PCISSimpleCallback() {
                        @Override
                        public void error(PCISError pcisError) {
                            LogSystem.e("PayControl", "doSendConfirmationCodeByPush:: " + pcisError.getMessage());

                            errorConfirm(confirmationCode, key, transaction, pcisError);
                        }

                        @Override
                        public void success() {
                            LogSystem.e("PayControl", "doSendConfirmationCodeByPush:: success");

                            confirmSuccess();
                        }
                    });
                break;
            // Offline confirmation makes no request: the code screen opens with no countdown for
            // the user to read the code.
            case Offline:
                MainActivity.getActivity().dismissDialog();
                popFragment();
                FragmentSystem.openViewCodeFragment(confirmationCode, null, -1, key, transaction, ChooseKeyFragment.Status.Confirm, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                break;
        }
    }

    /**
     * Decline counterpart of confirm: it follows the same channel rules, but sends the decline
     * code and has no extra argument before the callback.
     */
    private void decline(final Transaction transaction, final PCKey key, final String declineCode, String fullDeclineCode) {
        if (transaction.getTransactionId() == null || transaction.getTransactionId().isEmpty()) {
            return;
        }

        switch (transaction.getTypeConfirmation()) {
            case OnlineUrl:
                if (key.getOnlineConfirmURL() != null && !key.getOnlineConfirmURL().isEmpty())
                    getPayControl().doSendDeclineCodeByUrl(key, transaction.getTransactionId(), fullDeclineCode, new PCISSimpleCallback() {
                        @Override
                        public void error(PCISError pcisError) {
                            errorDecline(declineCode, key, transaction, pcisError);
                        }

                        @Override
                        public void success() {
                            LogSystem.e("PayControl", "doSendDeclineCodeByUrl:: success");

                            // Unlike the confirmation path, the dialog is closed and the child
                            // screen popped here before declineSuccess runs.
                            MainActivity.getActivity().dismissDialog();
                            popFragment();
                            declineSuccess();
                        }
                    });
                break;
            case OnlinePush:
                if (key.getInteractionExternalURL() != null && !key.getInteractionExternalURL().isEmpty())
                    getPayControl().doSendDeclineCodeByPush(key, transaction.getTransactionId(), fullDeclineCode, new PCISSimpleCallback() {
                        @Override
                        public void error(PCISError pcisError) {
                            errorDecline(declineCode, key, transaction, pcisError);
                        }

                        @Override
                        public void success() {
                            LogSystem.e("PayControl", "doSendDeclineCodeByPush:: success");

                            MainActivity.getActivity().dismissDialog();
                            popFragment();
                            declineSuccess();
                        }
                    });
                break;
            case Offline:
                MainActivity.getActivity().dismissDialog();
                popFragment();
                FragmentSystem.openViewCodeFragment(declineCode, null, -1, key, transaction, ChooseKeyFragment.Status.Decline, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                break;
        }
    }


    @Override
    protected void pause() {

    }

    /**
     * Sets the layout used for this fragment's view and the tag for all log lines.
     */
    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_confirm_transactions);
        setLogTag(ConfirmTransactionsFragment.class.getSimpleName());
    }

    /**
     * Sets up the toolbar with a close button, then adjusts it for the open child screen. The
     * password screen shows the key position, the error and code screens hide the toolbar, and the
     * transaction screen shows the operation position.
     */
    @Override
    public void updateUI() {
        getMainActivity().showToolbarShadow(View.VISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_close);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().backgroundColorToolbar(this);

        if (FragmentSystem.getEnterPwdFragment() != null) {
            getMainActivity().setTitle(String.format(getMainActivity().getString(R.string.txt_keys), count_keys - keys.size(), count_keys));
        } else if (FragmentSystem.getViewErrorFragment() != null || FragmentSystem.getViewCodeFragment() != null) {
            getMainActivity().showToolbarShadow(View.INVISIBLE);
            getMainActivity().visibilityToolbar(View.INVISIBLE);
        } else if (FragmentSystem.getViewTransactionFragment() != null) {
            getMainActivity().setTitle(String.format(getMainActivity().getString(R.string.txt_operations), count_transactions - currentTransactions.size(), count_transactions));
        }
    }

    @Override
    protected void click(View view) {
        switch (view.getId()) {

        }
    }

}

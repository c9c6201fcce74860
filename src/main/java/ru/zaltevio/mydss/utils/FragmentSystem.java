/*
 * Drives screen navigation for a single-activity app. Static open* methods pack each screen's
 * arguments into a Bundle and route through one private openFragment, which records the step on a
 * navigation stack, builds the fragment for the stage, and commits an add or replace transaction
 * on the stored FragmentManager. A lazily created singleton holds the shared state: a stack of
 * FragmentState entries (stage plus open type), a list of weak references to every fragment it
 * built in order, the manager, and a StateHandler fed by pause and resume. The last live fragment
 * in that list counts as the current screen. keyDown pops the stack, asks that fragment to close,
 * and reopens the previous stage in Reverse mode.
 */
package ru.zaltevio.mydss.utils;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.utils.PCISError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.fragments.AboutFragment;
import ru.zaltevio.mydss.fragments.AddKeyChooseProtectionFragment;
import ru.zaltevio.mydss.fragments.AddKeyEnterNameFragment;
import ru.zaltevio.mydss.fragments.AddKeyEnterPasswordFragment;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.fragments.ChooseKeyFragment;
import ru.zaltevio.mydss.fragments.CodeFragment;
import ru.zaltevio.mydss.fragments.ConfirmTransactionsFragment;
import ru.zaltevio.mydss.fragments.EnterPartKeyFragment;
import ru.zaltevio.mydss.fragments.EnterPwdFragment;
import ru.zaltevio.mydss.fragments.ErrorFragment;
import ru.zaltevio.mydss.fragments.InfoFragment;
import ru.zaltevio.mydss.fragments.KeysFragment;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.fragments.RegistrationPushFragment;
import ru.zaltevio.mydss.fragments.SaveKeySuccessFragment;
import ru.zaltevio.mydss.fragments.SplashFragment;
import ru.zaltevio.mydss.fragments.TransactionFragment;
import ru.zaltevio.mydss.fragments.ViewCodeFragment;
import ru.zaltevio.mydss.fragments.ViewEnterPwdFragment;
import ru.zaltevio.mydss.fragments.ViewErrorFragment;
import ru.zaltevio.mydss.fragments.ViewTransactionFragment;

/**
 * Система переходов между экранами в приложении.
 */
public class FragmentSystem {

    private static final String TAG = "FragmentSystem";
    /**
     * Overwritten by every openFragment call with its argument. The most recent caller's manager
     * is therefore the one that later transactions, back-stack pops, popCurrentFragment and
     * openBackFragment use.
     */
    @Nullable
    private FragmentManager manager;
    /**
     * Navigation history with one entry per opened screen, except screens opened as Reverse or
     * WithoutStack. keyDown reads it to decide where Back leads, and an Open wipes it before
     * pushing its own stage.
     */
    private Stack<FragmentState> stack = new Stack<>();
    /**
     * Every fragment built by replaceFragment, oldest first. Weak references let destroyed
     * fragments drop out, and getActiveFragments prunes them. The last live element is what
     * getCurrentFragment returns, so adds and removeLastFromFragList calls must stay in step with
     * what is on screen.
     */
    private List<WeakReference<CPFragment>> fragList = new ArrayList();
    /**
     * Receives pause and resume from the activity. openFragment hands its work to run() here,
     * while openFragmentImmediately bypasses it.
     */
    protected StateHandler stateHandler = new StateHandler();
    /**
     * Created lazily by getInstance. setInstance can replace it, and setting it to null makes the
     * next getInstance build a fresh one with an empty stack and list.
     */
    @Nullable
    private static FragmentSystem instance;

    /**
     * Wraps the stage and open type in a FragmentState, so keyDown later knows whether the entry
     * was added on top (Add) or replaced the previous screen.
     */
    private void pushToStack(FragmentEnum stage, TypeOpenFragment type) {
        FragmentState state = new FragmentState(stage, type);
        LogSystem.e(TAG, "==== pushToStack = " + state);
        stack.push(state);
    }

    /**
     * Pushes an existing entry back unchanged. keyDown uses it to restore the state it popped when
     * the only remaining screen does not go back.
     */
    private void pushToStack(FragmentState item) {
        LogSystem.e(TAG, "==== pushToStack = " + item);
        stack.push(item);
    }

    /**
     * Returns the top entry without removing it, or null on an empty stack. keyDown passes the
     * result to openBackFragment, which ignores null.
     */
    private FragmentState peekFromStack() {
        FragmentState item = null;
        if (stack.size() > 0) {
            item = stack.peek();
        }
        LogSystem.e(TAG, "==== peekFromStack = " + item);
        return item;
    }

    /**
     * Null-safe pop: an empty stack yields null instead of the EmptyStackException that Stack.pop
     * throws.
     */
    private FragmentState popFromStack() {
        FragmentState item = null;
        if (stack.size() > 0) {
            item = stack.pop();
        }
        LogSystem.e(TAG, "==== popFromStack = " + item);
        return item;
    }

    /**
     * Drops and discards the top entry if there is one. popCurrentFragment uses it for
     * TypeClearStack.One.
     */
    private void popOneFromStack() {
        if (stack.size() > 0) {
            FragmentState item = stack.pop();
            LogSystem.e(TAG, "==== popOneFromStack = " + item);
        }
    }

    private int getSize() {
        return stack.size();
    }

    /**
     * Resets both the weak fragment list and the navigation stack, so getCurrentFragment returns
     * null until the next fragment is built. Fragments already held by the FragmentManager are
     * left where they are.
     */
    public void clearStack() {
        getFragList().clear();
        stack.clear();
        LogSystem.e(TAG, "==== clearStack");
    }

    /**
     * Only Open starts a new history. For Open, the stack and fragment list are wiped before
     * openFragment pushes the new stage, leaving that stage as the single entry. Show, Add,
     * WithoutStack and Reverse keep the existing history.
     */
    private void checkStack(final TypeOpenFragment type) {
        LogSystem.e(TAG, "==== checkStack::typeOpenFragment = " + type);
        if (type == TypeOpenFragment.Open) {
            clearStack();
        }
    }

    public StateHandler getStateHandler() {
        return this.stateHandler;
    }

    /**
     * Forwarded from the activity so the state handler is told the UI is paused.
     */
    public void onPause() {
        this.stateHandler.pause();
    }

    /**
     * Resumes the state handler first, then refreshes the UI of the current screen. An exception
     * from either step is printed and swallowed.
     */
    public void onResume(Activity activity) {
        try {
            this.stateHandler.resume(activity);
            CPFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.updateUI();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public FragmentManager getManager() {
        return this.manager;
    }

    /**
     * Also called by every openFragment variant, so a manager set here lasts only until the next
     * open.
     */
    public void setManager(@Nullable FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Lazy singleton without synchronisation. Every static open and lookup method goes through it,
     * so all of them share one stack, one fragment list and one manager.
     */
    @NonNull
    public static FragmentSystem getInstance() {
        if (instance == null) {
            instance = new FragmentSystem();
        }
        return instance;
    }

    /**
     * Replaces the shared instance, including its stack and fragment list.
     */
    public static void setInstance(FragmentSystem instance) {
        FragmentSystem.instance = instance;
    }

    /******************** ОТКРЫТИЕ ЭКРАНА В ПРИЛОЖЕНИИ *** НАЧАЛО ********************/
    public static void openBackFragment(final FragmentState item, final Object ... data) {
        // Reopens the screen for a stage taken from the stack. It always uses Reverse, so no new
        // stack entry is pushed, and the Left slide animation, with the manager last stored. Only
        // the Main, Keys, Transaction, AddKeyEnterName and AddKeyChooseProtection stages are
        // handled; for any other stage nothing is opened. A null item, which peekFromStack returns
        // on an empty stack, is ignored.
        if (item == null) { return; }
        try {
            switch (item.stage) {
                case Main:
                    FragmentSystem.openMainFragment(FragmentSystem.getInstance().getManager(), FragmentSystem.TypeOpenFragment.Reverse, FragmentSystem.TypeAnimateFragment.Left);
                    break;
                case Keys:
                    FragmentSystem.openKeysFragment(FragmentSystem.getInstance().getManager(), FragmentSystem.TypeOpenFragment.Reverse, FragmentSystem.TypeAnimateFragment.Left);
                    break;
                case Transaction:
                    FragmentSystem.openTransactionFragment(FragmentSystem.getInstance().getManager(), FragmentSystem.TypeOpenFragment.Reverse, FragmentSystem.TypeAnimateFragment.Left);
                    break;
                case AddKeyEnterName:
                    FragmentSystem.openAddKeyEnterNameFragment(FragmentSystem.getInstance().getManager(), FragmentSystem.TypeOpenFragment.Reverse, FragmentSystem.TypeAnimateFragment.Left);
                    break;
                case AddKeyChooseProtection:
                    // An optional first extra is cast to KeyInfo and passed on as the key. keyDown
                    // calls this method without extras, so going back to this stage opens the
                    // screen without a key.
                    if (data != null && data.length > 0) {
                        FragmentSystem.openAddKeyChooseProtectionFragment((KeyInfo)data[0], FragmentSystem.getInstance().getManager(), FragmentSystem.TypeOpenFragment.Reverse, FragmentSystem.TypeAnimateFragment.Left);
                    } else {
                        FragmentSystem.openAddKeyChooseProtectionFragment(FragmentSystem.getInstance().getManager(), FragmentSystem.TypeOpenFragment.Reverse, FragmentSystem.TypeAnimateFragment.Left);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every open* method follows the same order: checkStack first, so Open clears the history
     * before the new stage is pushed; then a Bundle of arguments; then openFragment. Exceptions
     * are printed and swallowed, so a failed open leaves the current screen in place.
     */
    public static void openSplashFragment(final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Splash, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as openMainFragment, except that it calls openFragmentImmediately, which skips the
     * state handler and runs the transaction on the calling thread.
     */
    public static void openMainFragmentImmediately(final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragmentImmediately(manager, FragmentEnum.Main, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openMainFragment(final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Main, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openKeysFragment(final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Keys, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The status enum is stored by its ordinal under "data". The receiving fragment must map the
     * int back with the same enum, so reordering the ChooseKeyFragment.Status constants changes
     * the meaning of bundles built here.
     */
    public static void openChooseKeyFragment(final ChooseKeyFragment.Status status, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putInt("data", status.ordinal());
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ChooseKey, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same "data" key and ordinal encoding as openChooseKeyFragment, but opens the Info stage.
     */
    public static void openInfoFragment(final ChooseKeyFragment.Status status, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putInt("data", status.ordinal());
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Info, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is stored as a Serializable under "data" and the status ordinal under "sub_data".
     * These slot names are positional, so each receiving fragment must read the same slot for the
     * same meaning.
     */
    public static void openEnterPasswordFragment(final KeyInfo key, final ChooseKeyFragment.Status status, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            bundle.putInt("sub_data", status.ordinal());
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.EnterPassword, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openTransactionFragment(final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Transaction, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs five values: the code under "data", the time as a long under "sub_data", the full code
     * under "sub_data_2", the key under "sub_data_3" and the status ordinal under "sub_data_4".
     * Any change to this layout needs the same change where the receiving fragment reads its
     * arguments.
     */
    public static void openCodeFragment(final String code, final String fullcode, final long current_time, final PCKey key, final ChooseKeyFragment.Status status, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putString("data", code);
            bundle.putLong("sub_data", current_time);
            bundle.putString("sub_data_2", fullcode);
            bundle.putSerializable("sub_data_3", key);
            bundle.putInt("sub_data_4", status.ordinal());
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Code, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openAboutFragment(final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.About, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openAddKeyEnterNameFragment(final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.AddKeyEnterName, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key travels as a Serializable under "data", the same slot the keyed
     * AddKeyChooseProtection overload uses.
     */
    public static void openAddKeyEnterPasswordFragment(final KeyInfo key, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.AddKeyEnterPassword, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a key the bundle stays empty. openBackFragment picks this overload when it is given
     * no extras.
     */
    public static void openAddKeyChooseProtectionFragment(final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.AddKeyChooseProtection, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openAddKeyChooseProtectionFragment(final KeyInfo key, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.AddKeyChooseProtection, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openAddPartKeyFragment(final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.AddPartKey, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The saved key is passed as a Serializable under "data".
     */
    public static void openSaveKeySuccessFragment(final PCKey key, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.SaveKeySuccess, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries the key, the error type as its ordinal, the name and password strings and the
     * protection item, each under its own slot from "data" to "sub_data_4".
     */
    public static void openErrorFragment(final PCKey key, final ErrorFragment.ErrorType errorType, final String name, final String password, final ProtectionItem protection, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType)    {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            bundle.putInt("sub_data", errorType.ordinal());
            bundle.putString("sub_data_2", name);
            bundle.putString("sub_data_3", password);
            bundle.putSerializable("sub_data_4", protection);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Error, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /******************** UI ОКНО *** НАЧАЛО ********************/

    public static void openViewTransactionFragment(final Transaction transaction, final PCKey key, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        // The View* screens are placed in the layout_confirm_transactions container rather than
        // main_layout (the switch in openFragment decides this). This one gets the transaction
        // under "data" and the key under "sub_data".
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", transaction);
            bundle.putSerializable("sub_data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ViewTransaction, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key-only variant. The receiving fragment finds no "sub_data" or "sub_data_2" entries, so
     * reading the boolean from there yields the Bundle default of false.
     */
    public static void openViewEnterPwdFragment(final PCKey key, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ViewEnterPwd, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the transaction under "sub_data" and the confirm flag under "sub_data_2" alongside the
     * key.
     */
    public static void openViewEnterPwdFragment(final PCKey key, final Transaction transaction, final boolean isConfirm, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            bundle.putSerializable("sub_data", transaction);
            bundle.putBoolean("sub_data_2", isConfirm);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ViewEnterPwd, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The error type goes in as its ordinal under "data". The status and message strings follow
     * under "sub_data" and "sub_data_2", and the key under "sub_data_3".
     */
    public static void openViewErrorFragment(final ViewErrorFragment.ErrorType errorType, final String errorStatus, final String errorMessage, final PCKey key, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putInt("data", errorType.ordinal());
            bundle.putString("sub_data", errorStatus);
            bundle.putString("sub_data_2", errorMessage);
            bundle.putSerializable("sub_data_3", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ViewError, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Six slots: the code, the time as a long, the PCISError, the key, the transaction, and the
     * status ordinal under "sub_data_5".
     */
    public static void openViewCodeFragment(final String code, final PCISError pcError, final long current_time, final PCKey key, final Transaction transaction, final ChooseKeyFragment.Status status, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putString("data", code);
            bundle.putLong("sub_data", current_time);
            bundle.putSerializable("sub_data_2", pcError);
            bundle.putSerializable("sub_data_3", key);
            bundle.putSerializable("sub_data_4", transaction);
            bundle.putInt("sub_data_5", status.ordinal());
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ViewCode, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the activity's snack bar before anything else, through MainActivity's static accessor.
     * If that call throws, the catch skips the open as well.
     */
    public static void openConfirmTransactions(final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            MainActivity.getActivity().hideSnackBar();
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ConfirmTransactions, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /******************** РЕГИСТРАЦИЯ PUSH *** НАЧАЛО ********************/

    public static void openRegistrationPushFragment(final PCKey key, final FragmentManager manager, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        // The key is passed under "data"; the screen goes into main_layout like the non-View
        // stages.
        try {
            FragmentSystem.getInstance().checkStack(type);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.RegistrationPush, bundle, type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Тут обработка перехода на другой фрагмент
     */
    private void openFragmentImmediately(final FragmentManager manager, final FragmentEnum stage, final Bundle data, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        // Stores the manager and opens the stage synchronously on the calling thread. Only type
        // Add puts the transaction on the back stack.
        setManager(manager);
        try {
            getInstance().openFragment(stage, data, (type == TypeOpenFragment.Add), type, animateType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Тут обработка перехода на другой фрагмент
     */
    private void openFragment(final FragmentManager manager, final FragmentEnum stage, final Bundle data, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        // Stores the manager at once but hands the actual open to the state handler's run(). The
        // stage is therefore built under whatever timing that handler applies, and exceptions
        // inside the runnable are caught there.
        setManager(manager);
        getStateHandler().run(new Runnable() {
            @Override
            public void run() {
                try {
                    getInstance().openFragment(stage, data, (type == TypeOpenFragment.Add), type, animateType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /******************** ЕДИНЫЙ МЕТОД ОТКРЫТИЯ ЭКРАНА *** НАЧАЛО ********************/
    private void openFragment(final FragmentEnum stage, final Bundle data, final boolean isAddStack, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        // Builds and shows one screen. The stage is pushed on the navigation stack unless the type
        // is Reverse (returning to an entry already on the stack) or WithoutStack. The keyboard is
        // then hidden and a fresh fragment is created for the stage. The fragment receives the
        // bundle and the stage id as its name before replaceFragment commits it. isAddStack is
        // true only for Add, which adds over the current screen and records a back-stack entry;
        // every other type replaces.
        CPFragment fragment = null;
        boolean isReplace = !isAddStack;
        try {
            if ((type != TypeOpenFragment.Reverse) && (type != TypeOpenFragment.WithoutStack)) {
                pushToStack(stage, type);
            }
            Utils.hideSoftKeyboard(ZalteVioActivity.getActivity());
            // Default container. The four View* stages below switch to
            // layout_confirm_transactions.
            int id = R.id.main_layout;
            switch (stage) {
                case Main:
                    fragment = new MainFragment();
                    break;
                case Keys:
                    fragment = new KeysFragment();
                    break;
                case Transaction:
                    fragment = new TransactionFragment();
                    break;
                case AddKeyEnterName:
                    fragment = new AddKeyEnterNameFragment();
                    break;
                case AddKeyChooseProtection:
                    fragment = new AddKeyChooseProtectionFragment();
                    break;
                case Splash:
                    fragment = new SplashFragment();
                    break;
                case ChooseKey:
                    fragment = new ChooseKeyFragment();
                    break;
                case AddKeyEnterPassword:
                    fragment = new AddKeyEnterPasswordFragment();
                    break;
                case AddPartKey:
                    fragment = new EnterPartKeyFragment();
                    break;
                case Error:
                    fragment = new ErrorFragment();
                    break;
                case SaveKeySuccess:
                    fragment = new SaveKeySuccessFragment();
                    break;
                case About:
                    fragment = new AboutFragment();
                    break;
                case EnterPassword:
                    fragment = new EnterPwdFragment();
                    break;
                case Code:
                    fragment = new CodeFragment();
                    break;
                case Info:
                    fragment = new InfoFragment();
                    break;
                case ConfirmTransactions:
                    fragment = new ConfirmTransactionsFragment();
                    break;
                case ViewCode:
                    id = R.id.layout_confirm_transactions;
                    fragment = new ViewCodeFragment();
                    break;
                case ViewEnterPwd:
                    id = R.id.layout_confirm_transactions;
                    fragment = new ViewEnterPwdFragment();
                    break;
                case ViewError:
                    id = R.id.layout_confirm_transactions;
                    fragment = new ViewErrorFragment();
                    break;
                case ViewTransaction:
                    id = R.id.layout_confirm_transactions;
                    fragment = new ViewTransactionFragment();
                    break;
                case RegistrationPush:
                    fragment = new RegistrationPushFragment();
                    break;
            }
            // Each FragmentEnum constant has a case above. A new constant therefore needs one too;
            // otherwise it is pushed on the stack but never shown.
            if (fragment != null) {
                if (data != null) { fragment.setArguments(data); }
                // The stage id also serves as the transaction tag in replaceFragment.
                // popCurrentFragment passes this name on, and getCurrentFragment(stage) and the
                // get*Fragment lookups search by the same id.
                fragment.setName(stage.getStageId());
                getInstance().replaceFragment(fragment, isAddStack, stage, isReplace, id, type, animateType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fragment is added to the weak list before the transaction is built, which makes it the
     * result of getCurrentFragment whether it was added over another screen or replaced it.
     */
    private void replaceFragment(final Fragment fragment, final boolean isAddStack, final FragmentEnum stage, final boolean isReplace, final int id, final TypeOpenFragment type, final TypeAnimateFragment animateType) {
        try {
            getFragList().add(new WeakReference(fragment));
            FragmentTransaction trans = getManager().beginTransaction();
            // Only Add transactions go on the FragmentManager back stack. That is the stack
            // popFragmentFromActivity later pops.
            if (isAddStack) {
                trans.addToBackStack(null);
            }
            // The four resources are enter, exit, popEnter and popExit. Left slides in with
            // slide_right_enter/exit and plays the slide_left pair on pop; Right is the mirror.
            switch (animateType) {
                case NoAnimation:
                    trans.setCustomAnimations(R.anim.nothing, R.anim.nothing, R.anim.nothing, R.anim.nothing);
                    break;
                case Visible:
                    trans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                    break;
                case Left:
                    trans.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_left_enter, R.anim.slide_left_exit);
                    break;
                case Right:
                    trans.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
                    break;
                case Top:
                    // For Top and Bottom, only Add sets pop animations. Other types use the
                    // two-argument form, which sets no pop animation.
                    if (type == TypeOpenFragment.Add) {
                        trans.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_in_from_top, R.anim.slide_out_to_bottom, R.anim.slide_out_to_top);
                    } else {
                        trans.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
                    }
                    break;
                case Bottom:
                    if (type == TypeOpenFragment.Add) {
                        trans.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                    } else {
                        trans.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                    }
                    break;
            }
            // isReplace is the negation of isAddStack. Add therefore adds over the existing screen
            // in container id, while every other type replaces what that container holds.
            if (isReplace) {
                trans.replace(id, fragment, stage.getStageId());
            } else {
                trans.add(id, fragment, stage.getStageId());
            }
            // commitAllowingStateLoss lets the open go through even after the activity has saved
            // its state. executePendingTransactions runs it immediately, so the new fragment
            // exists when this method returns.
            trans.commitAllowingStateLoss();
            getManager().executePendingTransactions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /******************** ЕДИНЫЙ МЕТОД ОТКРЫТИЯ ЭКРАНА *** КОНЕЦ ********************/


    /******************** ПОИСК АКТИВНОГО ЭКРАНА ********************/
    @NonNull
    public List<CPFragment> getActiveFragments() {
        // Two passes: the first removes references whose fragment has been collected, the second
        // copies the live fragments in creation order. A fragment cleared between the passes is
        // simply skipped. Any exception yields an empty list.
        List<CPFragment> ret = new ArrayList();
        try {
            Iterator<WeakReference<CPFragment>> itr = getFragList().iterator();
            while (itr.hasNext()) {
                WeakReference<CPFragment> weakRef = itr.next();
                CPFragment item = weakRef.get();
                if (item == null) {
                    itr.remove();
                }
            }
            for (WeakReference<CPFragment> item : getFragList()) {
                CPFragment fragment = item.get();
                if (fragment != null) {
                    ret.add(fragment);
                }
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns the live list itself, not a copy. clearStack and removeLastFromFragList change it in
     * place.
     */
    public List<WeakReference<CPFragment>> getFragList() {
        return fragList;
    }

    /**
     * Drops the newest entry, which may already be a cleared reference. It is called before the
     * back stack is popped, so the list shrinks together with the screen stack.
     */
    private static void removeLastFromFragList() {
        if (getInstance().getFragList().size() > 0) {
            getInstance().getFragList().remove(getInstance().getFragList().size() - 1);
        }
    }

    /**
     * Finds the fragment by tag (the stage id) and removes it with a plain commit, returning true
     * if one was found. Neither the navigation stack nor the weak list is changed.
     */
    public static boolean removeFragment(final FragmentManager manager, final String name) {
        boolean result = false;
        Fragment fragment = manager.findFragmentByTag(name);
        if (fragment != null) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(fragment);
            ft.commit();
            result = true;
        }
        return result;
    }

    /**
     * Always drops the newest weak-list entry. It then pops the FragmentManager back stack only if
     * that stack has entries, returning true in that case. popBackStack runs asynchronously, but
     * getCurrentFragment reads the weak list, so updateUI is called on the entry that is now last.
     * With no back-stack entries (a replaced screen), the list entry is still removed and false is
     * returned.
     */
    public static boolean popFragmentFromActivity(final FragmentManager manager, final String name) {
        LogSystem.w(TAG, "pop fragment: " + manager.getBackStackEntryCount());
        boolean result = false;
        try {
            removeLastFromFragList();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
                CPFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.updateUI();
                }
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }

    /**
     * True only for a non-null fragment that is currently visible.
     */
    public static boolean isFragmentActive(final CPFragment fragment) {
        return (fragment != null) && fragment.isVisible();
    }

    /**
     * Each get*Fragment lookup asks MainActivity for the fragment registered under the stage id
     * and casts it to that stage's class. Callers must handle null, as the annotation states.
     */
    @Nullable
    public static SplashFragment getSplashFragment() {
        return (SplashFragment)MainActivity.getActivity().getFragment(FragmentEnum.Splash.getStageId());
    }

    @Nullable
    public static MainFragment getMainFragment() {
        return (MainFragment)MainActivity.getActivity().getFragment(FragmentEnum.Main.getStageId());
    }

    @Nullable
    public static KeysFragment getKeysFragment() {
        return (KeysFragment)MainActivity.getActivity().getFragment(FragmentEnum.Keys.getStageId());
    }

    @Nullable
    public static ChooseKeyFragment getChooseKeyFragment() {
        return (ChooseKeyFragment)MainActivity.getActivity().getFragment(FragmentEnum.ChooseKey.getStageId());
    }

    @Nullable
    public static AddKeyEnterNameFragment getAddKeyFragment() {
        return (AddKeyEnterNameFragment)MainActivity.getActivity().getFragment(FragmentEnum.AddKeyEnterName.getStageId());
    }

    @Nullable
    public static EnterPartKeyFragment getEnterPartKeyFragment() {
        return (EnterPartKeyFragment) MainActivity.getActivity().getFragment(FragmentEnum.AddPartKey.getStageId());
    }

    @Nullable
    public static TransactionFragment getTransactionFragment() {
        return (TransactionFragment)MainActivity.getActivity().getFragment(FragmentEnum.Transaction.getStageId());
    }

    @Nullable
    public static ErrorFragment getErrorFragment() {
        return (ErrorFragment)MainActivity.getActivity().getFragment(FragmentEnum.Error.getStageId());
    }

    @Nullable
    public static AboutFragment getAboutFragment() {
        return (AboutFragment)MainActivity.getActivity().getFragment(FragmentEnum.About.getStageId());
    }

    @Nullable
    public static EnterPwdFragment getEnterPwdFragment() {
        return (EnterPwdFragment)MainActivity.getActivity().getFragment(FragmentEnum.EnterPassword.getStageId());
    }

    @Nullable
    public static SaveKeySuccessFragment getSaveKeySuccessFragment() {
        return (SaveKeySuccessFragment)MainActivity.getActivity().getFragment(FragmentEnum.SaveKeySuccess.getStageId());
    }

    @Nullable
    public static CodeFragment getCodeFragment() {
        return (CodeFragment)MainActivity.getActivity().getFragment(FragmentEnum.Code.getStageId());
    }

    @Nullable
    public static InfoFragment getInfoFragment() {
        return (InfoFragment)MainActivity.getActivity().getFragment(FragmentEnum.Info.getStageId());
    }

    public static ConfirmTransactionsFragment getConfirmTransactionsFragment() {
        return (ConfirmTransactionsFragment)MainActivity.getActivity().getFragment(FragmentEnum.ConfirmTransactions.getStageId());
    }

    @Nullable
    public static ViewCodeFragment getViewCodeFragment() {
        return (ViewCodeFragment)MainActivity.getActivity().getFragment(FragmentEnum.ViewCode.getStageId());
    }

    @Nullable
    public static ViewTransactionFragment getViewTransactionFragment() {
        return (ViewTransactionFragment)MainActivity.getActivity().getFragment(FragmentEnum.ViewTransaction.getStageId());
    }

    @Nullable
    public static ViewErrorFragment getViewErrorFragment() {
        return (ViewErrorFragment)MainActivity.getActivity().getFragment(FragmentEnum.ViewError.getStageId());
    }

    @Nullable
    public static ViewEnterPwdFragment getViewEnterPwdFragment() {
        return (ViewEnterPwdFragment)MainActivity.getActivity().getFragment(FragmentEnum.ViewEnterPwd.getStageId());
    }

    public static RegistrationPushFragment getRegistrationPushFragment() {
        return (RegistrationPushFragment)MainActivity.getActivity().getFragment(FragmentEnum.RegistrationPush.getStageId());
    }

    /**
     * Handles the Back key; true means the press was consumed. While Splash is present the press
     * is never consumed, and an empty stack also returns false. Otherwise the top entry is popped
     * and the current fragment's close() gets the first chance. If close() returns true, the press
     * is consumed and the popped entry stays removed. If it returns false and more than one entry
     * existed, the screen is popped and, unless the entry was Add, the previous stage is reopened
     * with Reverse. With a single entry, that entry is pushed back and false lets the activity
     * handle Back.
     */
    public static boolean keyDown() {
        try {
            if (getSplashFragment() != null) {
                return false;
            }
            int size = getInstance().getSize();
            LogSystem.e(TAG, "==== keyDown::size = " + size);
            FragmentState item;
            boolean ret = true;
            if (size > 0) {
                item = getInstance().popFromStack();
                LogSystem.e(TAG, "==== keyDown::fragmentState = " + item);
                CPFragment fragment = getCurrentFragment();
                // Without a current fragment, the popped entry is not restored and false is
                // returned.
                if ((item != null) && (fragment != null)) {
                    if (!fragment.close()) {
                        // Example: with the stack [Main/Open, Keys/Show], size is 2. Keys is
                        // popped and its fragment is dropped from the weak list. Because Show is
                        // not Add, openBackFragment(Main) rebuilds Main without pushing, leaving
                        // [Main]. Had Keys been opened with Add, popping the back stack alone
                        // would reveal Main.
                        if (size > 1) {
                            popCurrentFragment(FragmentSystem.TypeClearStack.None);
                            // An Add entry sat over the previous screen, so popping the back stack
                            // is enough. Other types replaced that screen, so it has to be
                            // rebuilt.
                            if (item.type != TypeOpenFragment.Add) {
                                FragmentSystem.openBackFragment(getInstance().peekFromStack());
                            }
                        } else {
                            getInstance().pushToStack(item);
                            ret = false;
                        }
                    }

                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the last live fragment in creation order. getActiveFragments runs up to three times
     * here, and each run prunes cleared references.
     */
    @Nullable
    public static CPFragment getCurrentFragment() {
        if (getInstance().getActiveFragments().size() == 0) { return null; }
        return getInstance().getActiveFragments().get(getInstance().getActiveFragments().size() - 1);
    }

    /**
     * Returns the first active fragment whose tag equals the stage id, ignoring case. When none
     * matches it falls back to the most recent fragment, so the result may belong to a different
     * stage than the one requested.
     */
    @Nullable
    public static CPFragment getCurrentFragment(FragmentEnum stage) {
        if (getInstance().getActiveFragments().size() == 0) { return null; }
        CPFragment fragment = null;
        for (CPFragment item : getInstance().getActiveFragments()) {
            if (item.getTag().equalsIgnoreCase(stage.getStageId())) {
                fragment = item;
                break;
            }
        }
        if (fragment == null) {
            fragment = getInstance().getActiveFragments().get(getInstance().getActiveFragments().size() - 1);
        }
        return fragment;
    }

    /**
     * Pops the current screen through popFragmentFromActivity, then adjusts the navigation stack.
     * None leaves the stack as it is (keyDown has already popped it), All clears both the stack
     * and the weak list, and One drops the top entry. Nothing happens when there is no current
     * fragment.
     */
    public static void popCurrentFragment(final TypeClearStack withClearStack) {
        try {
            CPFragment fragment = getCurrentFragment();
            if (fragment != null) {
                popFragmentFromActivity(getInstance().getManager(), fragment.getName());
                switch (withClearStack) {
                    case All:
                        getInstance().clearStack();
                        break;
                    case One:
                        getInstance().popOneFromStack();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * How popCurrentFragment treats the navigation stack after popping a screen.
     */
    public enum TypeClearStack {
        None,
        All,
        One
    }

    /**
     * Open starts a new history; Show pushes and replaces; WithoutStack replaces without
     * recording; Add pushes, adds on top and uses the back stack; Reverse replaces without pushing
     * and is used for returning to an existing entry.
     */
    public enum TypeOpenFragment {
        Open,
        Show,
        WithoutStack,
        Add,
        Reverse
    }

    /**
     * Selects the custom animation set in replaceFragment. NoAnimation uses the nothing resource
     * for all four slots.
     */
    public enum TypeAnimateFragment {
        NoAnimation,
        Visible,
        Left,
        Right,
        Top,
        Bottom
    }

    /**
     * Each stage's id serves as its fragment tag and name. Ids must stay distinct, since lookups
     * by tag return the first match.
     */
    public enum FragmentEnum {

        Splash("splash_stage"),
        Main("main_stage"),
        Keys("keys_stage"),
        ChooseKey("choose_key_stage"),
        AddKeyEnterName("add_key_enter_name_stage"),
        AddKeyEnterPassword("add_key_enter_password_stage"),
        AddKeyChooseProtection("add_key_choose_protection_stage"),
        AddPartKey("add_key_stage"),
        Error("error_stage"),
        SaveKeySuccess("save_key_succes_stage"),
        About("about_stage"),
        Transaction("transaction_stage"),
        EnterPassword("enter_password_stage"),
        Code("code_stage"),
        Info("info_stage"),
        ConfirmTransactions("confirm_transactions_stage"),
        ViewEnterPwd("view_enter_pwd_stage"),
        ViewTransaction("view_transaction_stage"),
        ViewCode("view_code_stage"),
        ViewError("view_error_stage"),
        RegistrationPush("registration_push_stage");

        private final String stageId;

        FragmentEnum(final String text) {
            this.stageId = text;
        }

        public String getStageId() {
            return stageId;
        }
    }


}

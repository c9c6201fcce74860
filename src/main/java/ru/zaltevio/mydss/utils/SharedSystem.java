/*
 * Keeps the app's persisted settings in memory and writes each change back to the shared
 * preferences file named by PREF_NAME. The constructor loads everything in one pass through
 * loadData: the push token and its service type, per-user pending push counters, protection items
 * and a list of package names. Afterwards each mutator edits the in-memory copy and then calls the
 * matching save method. Push counters are stored as a count plus one indexed string per item, and
 * the package list as one comma-joined string. Wrong password attempts and key blocking live in
 * two separate preference files keyed by key name, and are read straight from storage rather than
 * cached.
 */
package ru.zaltevio.mydss.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.PushNotificationData;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.fingerprint.ProtectionStorage;
import ru.zaltevio.mydss.push.PushItem;

public class SharedSystem {

    public static final String TAG = SharedSystem.class.getSimpleName();

    /**
     * Length of a key block in milliseconds: 5 * 60 * 1000 = 300000, i.e. five minutes.
     * isKeyBlocked compares the elapsed time against it.
     */
    public static final int BLOCKING_KEY_PERIOD = 5 * 60 * 1000;
    /**
     * Number of recorded wrong submissions at which increaseInvalidPasswordSubmissions stamps the
     * key as blocked, so the fifth wrong attempt triggers it.
     */
    public static final int MAX_ATTEMPTS_TO_SUBMIT_PASSWORD = 5;

    /**
     * Хранилище настроек.
     */
    public static final String PREF_NAME = "com.altatro.paycontrol";
    private static final String PREF_ANTIVIRUS = "antivirus";

    public static final String PREF_KEY_TOKEN = "key_token";
    public static final String PREF_KEY_TOKEN_TYPE = "key_token_type";

    public static final String PREF_KEY_PUSH_COUNT = "key_push_count";
    /**
     * Prefix for per-item push entries. savePush appends the list index, giving key_push_id_0,
     * key_push_id_1 and so on, and loadData reads indexes 0 up to PREF_KEY_PUSH_COUNT - 1.
     */
    public static final String PREF_KEY_PUSH_ID = "key_push_id_";
    private static final String PREF_SPY_APPS = "spy_apps";

    /*****PROTECTION******/
    private static final String PREF_KEY_PROTECTION = "key_protection";

    /**
     * Separate preference file holding one int counter per key name.
     */
    private static final String PREFS_INVALID_PASSWORDS_COUNT = "pc_count_invalid_passwords";
    /**
     * Separate preference file holding, per key name, the time in milliseconds at which the key
     * was blocked; 0 means not blocked.
     */
    private static final String PREFS_BLOCKED_KEYS = "pc_blocked_keys";

    private Context context;

    private String currentDeviceToken;
    private PushNotificationData.ServiceType currentPushServiceType;

    private DeepLink deepLink;
    /**
     * Pending push counters per user id; user ids are compared ignoring case throughout.
     */
    private ArrayList<PushItem> push_ids = new ArrayList<>();

    private ProtectionStorage protectionStorage;
    private List<String> spyApps = new ArrayList<>();

    /**
     * Any exception from loadData is only printed. The object can then end up partly loaded:
     * fields set before the failure are kept and the rest stay at their defaults.
     */
    public SharedSystem(Context context) {
        this.context = context;
        try {
            loadData(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created lazily so callers get a usable, empty storage even if loadData failed before
     * creating one.
     */
    public ProtectionStorage getProtectionStorage() {
        if (protectionStorage == null) {
            protectionStorage = new ProtectionStorage();
        }

        return protectionStorage;
    }

    /**
     * Upsert by key name. An existing item only takes the new salt and type and keeps its own key
     * name, while an unknown one is added as given. Null input is ignored without saving.
     */
    public void changeProtectionItem(ProtectionItem item) {
        if (item == null) {
            return;
        }
        ProtectionItem existingItem = findProtectionItem(item.getKeyName());
        if (existingItem == null) {
            getProtectionStorage().addItem(item);
        } else {
            existingItem.setSalt(item.getSalt());
            existingItem.setType(item.getType());
        }
        saveProtection();
    }

    /**
     * Renames the item found under currentKeyName to keyName. When no item matches, nothing
     * changes but the storage is still saved.
     */
    public void changeKeyNameProtectionItem(String keyName, String currentKeyName) {
        if (keyName == null) {
            return;
        }

        ProtectionItem existingItem = findProtectionItem(currentKeyName);
        if (existingItem != null) {
            existingItem.setKeyName(keyName);
        }
        saveProtection();
    }

    public void addProtectionItem(ProtectionItem item) {
        if (item != null) {
            getProtectionStorage().addItem(item);
            saveProtection();
        }
    }

    public ProtectionItem findProtectionItem(String keyName) {
        return getProtectionStorage().findItem(keyName);
    }

    public void removeProtectionItem(String keyName) {
        getProtectionStorage().removeItem(keyName);
        saveProtection();
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(DeepLink deepLink) {
        this.deepLink = deepLink;
    }

    /**
     * Sums the counters of all users; an empty list gives 0.
     */
    public int getAllPushCount() {
        int count = 0;
        for (PushItem pushItem : getPush_ids()) {
            count += pushItem.getCount();
        }
        LogSystem.e(TAG, "==== getAllPushCount::count = " + count);
        return count;
    }

    public boolean isPush() {
        return !getPush_ids().isEmpty();
    }

    public ArrayList<PushItem> getPush_ids() {
        if (push_ids == null) {
            push_ids = new ArrayList<>();
        }
        return push_ids;
    }

    public void setPush_ids(ArrayList<PushItem> push_ids) {
        this.push_ids = push_ids;
    }

    /**
     * Sets the counter of the first user matching ignoring case and drops the entry when the new
     * count is 0. The list is saved even when no user matches.
     */
    public void updateCountForPush(String userId, int count) {
        LogSystem.e(TAG, "==== updateCountForPush::userId = " + userId + " (" + count + ")");
        Iterator<PushItem> iterator = getPush_ids().iterator();
        while (iterator.hasNext()) {
            PushItem pushItem = iterator.next();
            if (pushItem.getUserId().equalsIgnoreCase(userId)) {
                pushItem.setCount(count);
                if (pushItem.getCount() == 0) {
                    iterator.remove();
                }
                LogSystem.e(TAG, "==== updateCountForPush::success::userId = " + userId + " (" + count + ")");
                break;
            }
        }
        savePush();
    }

    /**
     * Lowers the first matching counter by one, so 2 becomes 1 and stays, while 1 becomes 0 and
     * the entry is removed. Only an exact 0 triggers removal.
     */
    public void decreaseCountForPush(String userId) {
        LogSystem.e(TAG, "==== decreaseCountForPush::userId = " + userId);
        Iterator<PushItem> iterator = getPush_ids().iterator();
        while (iterator.hasNext()) {
            PushItem pushItem = iterator.next();
            if (pushItem.getUserId().equalsIgnoreCase(userId)) {
                pushItem.setCount(pushItem.getCount() - 1);
                LogSystem.e(TAG, "==== decreaseCountForPush::userId = " + userId + " (" + pushItem.getCount() + ")");
                if (pushItem.getCount() == 0) {
                    iterator.remove();
                }
                break;
            }
        }
        savePush();
    }

    /**
     * Removes only the first entry matching ignoring case, then saves whether or not one was
     * found.
     */
    public void removePush_ids(String userId) {
        Iterator<PushItem> iterator = getPush_ids().iterator();
        while (iterator.hasNext()) {
            PushItem pushItem = iterator.next();
            if (pushItem.getUserId().equalsIgnoreCase(userId)) {
                iterator.remove();
                break;
            }
        }
        savePush();
    }

    public void clearPush_ids() {
        getPush_ids().clear();
        savePush();
    }

    /**
     * Without the application or its PayControl instance, the counter is bumped at once. Otherwise
     * the key list is requested and the counter changes only inside the callback. On success it
     * changes only if some key has this user id ignoring case; on error it changes
     * unconditionally.
     */
    public void addPush_ids(final String userId) {
        if (MyApplication.getApplication() == null || MyApplication.getApplication().getPayControl() == null) {
            addPushId(userId);
            return;
        }

        MyApplication.getApplication().getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] infos) {
                boolean exists = false;
                for (KeyInfo info : infos) {
                    if (info.getUserId().equalsIgnoreCase(userId)) {
                        exists = true;
                        break;
                    }
                }

                if (exists) {
                    addPushId(userId);
                }
            }

            @Override
            public void error(PCError pcError) {
                addPushId(userId);
            }
        });
    }

    /**
     * Adds one to every entry matching ignoring case, without stopping at the first. With no
     * match, a new PushItem for the user is appended. The list is saved in both cases.
     */
    private void addPushId(String userId) {
        boolean found = false;
        for (PushItem pushItem : getPush_ids()) {
            if (pushItem.getUserId().equalsIgnoreCase(userId)) {
                found = true;
                pushItem.setCount(pushItem.getCount() + 1);
            }
        }
        if (!found) {
            getPush_ids().add(new PushItem(userId));
        }
        savePush();
    }

    public String getCurrentDeviceToken() {
        return currentDeviceToken;
    }

    public PushNotificationData.ServiceType getCurrentPushServiceType() {
        return currentPushServiceType;
    }

    /**
     * Each setter persists both the token and the service type through saveDeviceToken.
     */
    public void setCurrentDeviceToken(String currentDeviceToken) {
        this.currentDeviceToken = currentDeviceToken;
        saveDeviceToken();
    }

    public void setCurrentPushServiceType(PushNotificationData.ServiceType currentPushServiceType) {
        this.currentPushServiceType = currentPushServiceType;
        saveDeviceToken();
    }

    public List<String> getSpyApps() {
        if (spyApps == null) {
            spyApps = new ArrayList<>();
        }
        return spyApps;
    }

    /**
     * Appends without de-duplication, so a package already in the list is stored twice.
     */
    public void addSpyApps(List<String> packages) {
        getSpyApps().addAll(packages);
        saveSpyApps();
    }

    public void addSpyApps(Set<String> packages) {
        getSpyApps().addAll(packages);
        saveSpyApps();
    }

    /**
     * Splits the stored comma-joined string back into entries, e.g. p1,p2 adds p1 and p2. Null or
     * empty input leaves the list unchanged.
     */
    private void loadSpyApps(String apps) {
        if (apps != null && !apps.isEmpty()) {
            String[] tokens = apps.split(",");
            for (String pack : tokens) {
                getSpyApps().add(pack);
            }
        }
    }

    /**
     * Returns a new map holding the input entries whose keys are not in the package list; the
     * input map itself is not modified.
     */
    public HashMap<String, String> checkSpyApps(HashMap<String, String> input) {
        HashMap<String, String> outMap = new HashMap<>();
        for (String item : input.keySet()) {
            if (!getSpyApps().contains(item)) {
                outMap.put(item, input.get(item));
            }
        }
        return outMap;
    }

    /**
     * Joins entries with commas and no trailing separator, so p1, p2, p3 give p1,p2,p3. An empty
     * list gives an empty string, which loadSpyApps skips on read.
     */
    private String getSpyAppsForSaving() {
        StringBuilder stringBuilder = new StringBuilder();

        int size = getSpyApps().size();
        int index = 0;
        for (String item : getSpyApps()) {
            stringBuilder.append(item);
            if (index < (size - 1)) {
                stringBuilder.append(",");
            }
            index++;
        }

        return stringBuilder.toString();
    }

    private void saveSpyApps() {
        try {
            SharedPreferences settings = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_SPY_APPS, getSpyAppsForSaving());
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Сохранить значение "Работа без антивируса".
     *
     * @param enabled Состояние "работа без антивируса".
     */
    public void saveAntivirus(boolean enabled) {
        SharedPreferences settings = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_ANTIVIRUS, enabled);
        editor.apply();
    }

    /**
     * Готовность работы без антивируса.
     */
    public boolean isReadyToWorkWithoutAntivirus() {
        return this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PREF_ANTIVIRUS, false);
    }

    /**
     * Writes token and type together with commit, which is synchronous, unlike the apply used for
     * protection, antivirus and package list saves.
     */
    public void saveDeviceToken() {
        try {
            SharedPreferences settings = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_KEY_TOKEN, currentDeviceToken);
            editor.putString(PREF_KEY_TOKEN_TYPE, currentPushServiceType.name());
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the count and one entry per current index. Entries at indexes beyond the new count
     * stay in the file but are never read, because loadData stops at the count. For example,
     * shrinking from 3 items to 2 leaves key_push_id_2 behind, unread.
     */
    public void savePush() {
        try {
            SharedPreferences settings = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(PREF_KEY_PUSH_COUNT, getPush_ids().size());
            int index = 0;
            for (PushItem pushItem : getPush_ids()) {
                editor.putString(PREF_KEY_PUSH_ID + index, pushItem.save());
                index++;
            }
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the field directly rather than through getProtectionStorage. Every caller in this
     * class reaches getProtectionStorage first, so the field is set by then.
     */
    public void saveProtection() {
        try {
            SharedPreferences settings = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_KEY_PROTECTION, protectionStorage.save());
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type falls back to Firebase whenever no valid stored name is found. A missing type with
     * a token takes the first branch. A missing type without a token reaches valueOf(null), whose
     * exception is caught the same way as an unknown name.
     */
    public void loadData(Context context) throws Exception {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        currentDeviceToken = settings.getString(PREF_KEY_TOKEN, null);

        String type = settings.getString(PREF_KEY_TOKEN_TYPE, null);
        if (type == null && currentDeviceToken != null) {
            currentPushServiceType = PushNotificationData.ServiceType.Firebase;
        } else {
            try {
                currentPushServiceType = PushNotificationData.ServiceType.valueOf(type);
            } catch (Exception e) {
                currentPushServiceType = PushNotificationData.ServiceType.Firebase;
            }
        }

        int count = settings.getInt(PREF_KEY_PUSH_COUNT, 0);
        // Entries whose parsed count is not positive are dropped, so items saved with count 0 are
        // not restored.
        for (int i = 0; i < count; i++) {
            PushItem pushItem = new PushItem();
            pushItem.parse(settings.getString(PREF_KEY_PUSH_ID + i, ""));
            if (pushItem.getCount() > 0) {
                getPush_ids().add(pushItem);
            }
        }

        // A second call would replace this storage but append push items and packages again on top
        // of the existing lists.
        protectionStorage = new ProtectionStorage();
        protectionStorage.load(settings.getString(PREF_KEY_PROTECTION, ""));
        loadSpyApps(settings.getString(PREF_SPY_APPS, ""));
    }

    /**
     * Reads, increments and commits the per-key counter, then from the fifth attempt on stamps the
     * current time as the block start. The counter is not reset here, so each further wrong
     * attempt moves the stamp forward and restarts the five-minute window. Example: counts 1 to 4
     * only log, count 5 blocks, and count 6 re-blocks from the new time.
     */
    public void increaseInvalidPasswordSubmissions(PCKey key) {
        SharedPreferences settings = this.context.getSharedPreferences(PREFS_INVALID_PASSWORDS_COUNT,
                Context.MODE_PRIVATE);

        int count = settings.getInt(key.getKeyName(), 0);
        count += 1;

        LogSystem.i(TAG, "Saved " + count + " wrong pass submissions for "+key.getKeyName()+": "+settings.edit()
                    .putInt(key.getKeyName(), count)
                    .commit());

        if (count >= MAX_ATTEMPTS_TO_SUBMIT_PASSWORD) {
            SharedPreferences settingsBlocked = this.context.getSharedPreferences(PREFS_BLOCKED_KEYS,
                    Context.MODE_PRIVATE);
            LogSystem.i(TAG, "Set blocked state for "+key.getKeyName()+settingsBlocked.edit()
                    .putLong(key.getKeyName(), System.currentTimeMillis())
                    .commit());
        }
    }

    /**
     * Blocked while a non-zero stamp is younger than 300000 ms. With a stamp at time T, a check at
     * T + 240000 ms returns true and one at T + 360000 ms returns false. A missing key reads as 0
     * and is never blocked.
     */
    public boolean isKeyBlocked(PCKey key) {
        SharedPreferences settings = this.context.getSharedPreferences(PREFS_BLOCKED_KEYS, Context.MODE_PRIVATE);

        return 0L != settings.getLong(key.getKeyName(), 0) && System.currentTimeMillis()
                - settings.getLong(key.getKeyName(), 0) < BLOCKING_KEY_PERIOD;
    }

    /**
     * Resets both the counter and the block stamp to 0, which isKeyBlocked treats as not blocked.
     * The next wrong attempt then counts from 1 again.
     */
    public void clearInvalidPasswordSubmissions(String keyName) {
        SharedPreferences settings = this.context.getSharedPreferences(PREFS_INVALID_PASSWORDS_COUNT,
                Context.MODE_PRIVATE);
        LogSystem.i(TAG, "Cleared wrong pass submissions for "+keyName+": "+settings.edit()
                    .putInt(keyName, 0)
                    .commit());

        SharedPreferences settingsBlocked = this.context.getSharedPreferences(PREFS_BLOCKED_KEYS, Context.MODE_PRIVATE);
        LogSystem.i(TAG, "Cleared blocked state for "+keyName+": "+settingsBlocked.edit()
                    .putLong(keyName, 0L)
                    .commit());
    }
}

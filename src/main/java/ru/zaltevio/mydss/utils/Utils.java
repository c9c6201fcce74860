/*
 * Static helpers shared across an Android app: screen geometry through a cached default Display,
 * list and soft-keyboard setup, formatting of card numbers, phone numbers, money and plural word
 * forms, styled SpannableStrings, tolerant number parsing, network and location checks, intents
 * for SMS, mail and URLs, and an HMAC-MD5 hex digest. The only shared mutable state is the static
 * display field. getRotation and getSizes fill it lazily from the window service of
 * MainActivity.getActivity(), and orientationChanged clears it so the next call fetches it again.
 * The other methods stand alone, and several catch exceptions and return a default such as 0, true
 * or null instead of throwing.
 */
package ru.zaltevio.mydss.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;

public class Utils {

    /**
     * Cached default Display. Null means it has not been fetched yet or was cleared by
     * orientationChanged.
     */
    private static Display display = null;
    /**
     * WIDTH and HEIGHT are the indices into the array returned by getSizes.
     */
    public static final int WIDTH = 0;
    public static final int HEIGHT = 1;

    /**
     * Call this after a rotation so the next getRotation or getSizes call queries the window
     * service again.
     */
    public static void orientationChanged() {
        display = null;
    }

    public static boolean isLanscape(Resources res) {
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return true;
        else
            return false;
    }

    /**
     * Maps the Surface rotation constant to degrees, and any other value falls back to 0. When the
     * cache is empty, MainActivity.getActivity() must return a live activity, or the lookup
     * throws.
     */
    public static double getRotation() {
        if (display == null) {
            WindowManager wm = (WindowManager) MainActivity.getActivity().getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
        }
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    /**
     * Returns a new two-element array on each call, filled from the cached Display and indexed by
     * WIDTH and HEIGHT.
     */
    public static int[] getSizes() {
        int[] sizes = new int[2];
        if (display == null) {
            WindowManager wm = (WindowManager) MainActivity.getActivity().getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
        }
        // From API 13 on, the size comes from getSize(Point). Older releases use the deprecated
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            sizes[WIDTH] = size.x;
            sizes[HEIGHT] = size.y;
        } else {
            sizes[WIDTH] = display.getWidth();
            sizes[HEIGHT] = display.getHeight();
        }
        return sizes;
    }

    /**
     * Each call rebuilds the full size array, so reading both width and height performs two
     * lookups.
     */
    public static int getWidth() {
        return getSizes()[WIDTH];
    }

    public static int getHeight() {
        return getSizes()[HEIGHT];
    }

    /**
     * The divider is transparent and dividerHeight is in pixels.
     */
    public static void setList(ListView list, Context act, int dividerHeight){
        // A transparent selector removes the pressed-row highlight. The transparent ColorDrawable
        // divider keeps the gap between rows empty.
        list.setSelector(android.R.color.transparent);
        list.setDivider(new ColorDrawable(act.getResources().getColor(android.R.color.transparent)));
        list.setDividerHeight(dividerHeight);
    }

    /**
     * Same as the other overload, except the divider is the drawable resource whose id is passed
     * as background.
     */
    public static void setList(ListView list, Context act, int dividerHeight, int background) {
        list.setSelector(android.R.color.transparent);
        list.setDivider(act.getResources().getDrawable(background));
        list.setDividerHeight(dividerHeight);
    }

    /**
     * Uses the window token of the currently focused view. With no focused view, getCurrentFocus
     * gives null and the resulting exception is caught silently.
     */
    public static void hideSoftKeyboard(Activity activity){
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }catch(Exception e){}
    }

    /**
     * Uses the given view's application window token with HIDE_NOT_ALWAYS. Failures are printed,
     * not thrown.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openSoftKeyboard(Activity activity, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fisher–Yates shuffle in place: walking i down from the last index to 1, each element is
     * swapped with a random index in [0, i]. Empty and single-element arrays are left unchanged,
     * and a new Random is created per call.
     */
    public static void shuffleArray(Object[] ar){
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--){
            int index = rnd.nextInt(i + 1);
            Object a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    /**
     * Inserts a space before every fourth character, so "1234567890" becomes "1234 5678 90". An
     * empty string gives "".
     */
    public static String getSplittedPan(String src) {
        String code = "";
        for (int i = 0; i < src.length(); i++){
            if (i % 4 == 0 && i > 0)
                code += " ";
            code += src.charAt(i);
        }
        return code;
    }

    /**
     * Picks one of three format strings from the string-array resource and formats it with count,
     * so the array needs at least three entries. Counts under 20 are used as they are, and larger
     * counts by their last digit. For example, 21 gives 1 and index 0, 23 gives 3 and index 1, 11
     * and 0 both give index 2.
     */
    public static String getSearchResults(Context ctx, int count, int resourceId) {
        String strFormat = "";
        String[] props = ctx.getResources().getStringArray(resourceId);
        strFormat = props[getIndexForSearch((count < 20 ? count : count % 10))];
        return (String.format(strFormat, count));
    }

    private static int getIndexForSearch(int count) {
        // 1 maps to 0, 2 to 4 map to 1, and everything else maps to 2.
        return (count == 1 ? 0 : (count > 1 && count < 5) ? 1 : 2);
    }

    /**
     * Flattens pairs in order, so [[a, b], [c, d]] becomes [a, b, c, d]. Each inner array needs at
     * least two elements, and any extra ones are ignored.
     */
    public static String[] convertListToArray(ArrayList<String []> tax) {
        String[] result = new String[tax.size() * 2];
        int k = 0;
        for (String []list : tax) {
            result[k] = list[0];
            k++;
            result[k] = list[1];
            k++;
        }
        return result;
    }

    public static String stringFromFloat(float res) {
        // A float with no fractional part is returned without a decimal point, so 3.0f gives "3".
        if ((int)res == res) return (int)res + "";
        String str = res + "";
        while (str.length() > 1 && str.substring(str.length() - 1).equalsIgnoreCase("0")) {
            str = str.substring(str.length() - 1);
        }
        str = str.substring(str.length() - 1).equalsIgnoreCase(".") ? str.substring(str.length() - 1) : str;
        return str;
    }

    /**
     * Upper-cases only the first character using the default locale. An empty string is returned
     * unchanged.
     */
    public static String capitalizeFirstLetter(String original){
        if(original.isEmpty()){
            return original;
        }
        return original.substring(0, 1).toUpperCase() + original.substring(1);
    }

    /**
     * Measures the tight ink bounds of the text at textSize, not its advance width, then adds dif
     * and truncates to int.
     */
    public static int getStringWidth(String mTitle, float textSize, float dif) {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(false);
        mPaint.setTextSize(textSize);
        Rect mBounds = new Rect();
        mPaint.getTextBounds(mTitle, 0, mTitle.length(), mBounds);
        return (int) (mBounds.width() + dif);
    }

    /**
     * Colours only the first occurrence of colorString. A null src is treated as empty, so nothing
     * is coloured.
     */
    public static SpannableString splitColorText(final String src, final String colorString, final int color) {
        String srcValue = (src == null ? "" : src);
        SpannableString span = new SpannableString(srcValue);
       final int index = srcValue.indexOf(colorString);
        if (index >= 0) {
            span.setSpan(new ForegroundColorSpan(color), index, index + colorString.length(), 0);
        }
        return span;
    }

    public static SpannableString strikeText(final String src) {
        String srcValue = (src == null ? "" : src);
        SpannableString span = new SpannableString(srcValue);
        // The span covers the whole text. SPAN_POINT_MARK_MASK is passed as the flags value.
        span.setSpan(new StrikethroughSpan(), 0, span.length(), Spanned.SPAN_POINT_MARK_MASK);
        return span;
    }

    public static SpannableString underlineText(final String src) {
        String srcValue = (src == null ? "" : src);
        SpannableString span = new SpannableString(srcValue);
        span.setSpan(new UnderlineSpan(), 0, span.length(), Spanned.SPAN_POINT_MARK_MASK);
        return span;
    }

    /**
     * Italicises only the first occurrence of part. If part is absent, the text is returned
     * unstyled.
     */
    public static SpannableString italicText(final String src, final String part) {
        String srcValue = (src == null ? "" : src);
        SpannableString span = new SpannableString(srcValue);
        final int index = srcValue.indexOf(part);
        if (index >= 0) {
            span.setSpan(new StyleSpan(Typeface.ITALIC), index, index + part.length(), 0);
        }
        return span;
    }

    public static SpannableString mediumText(final String src, final String part) {
        String srcValue = (src == null ? "" : src);
        SpannableString span = new SpannableString(srcValue);
        final int index = srcValue.indexOf(part);
        if (index >= 0) {
            // The text appearance comes from R.style.StyleTxtAboutTitle, resolved against the
            // activity returned by MainActivity.getActivity().
            span.setSpan(new TextAppearanceSpan(MainActivity.getActivity(), R.style.StyleTxtAboutTitle), index, index + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    public static SpannableString italicStyleText(final String src, final String part) {
        String srcValue = (src == null ? "" : src);
        SpannableString span = new SpannableString(srcValue);
        srcValue.indexOf(part);
        return span;
    }

    /**
     * Null or unparsable input yields 0, which the caller cannot tell apart from a real "0".
     */
    public static double parseDouble(String doubleStr) {
        double num = 0;
        try {
            num = Double.parseDouble(doubleStr);
        } catch (Exception e) {
        }
        return num;
    }

    /**
     * Same contract as parseDouble: any failure returns 0.
     */
    public static long parseLong(String str) {
        long num = 0;
        try {
            num = Long.parseLong(str);
        } catch (Exception ex) {
        }
        return num;
    }

    public static int parseInt(String str) {
        int num = 0;
        try {
            // Trims the input and removes inner spaces first, so " 1 234 " parses as 1234. A
            // failure such as an overflow prints the stack trace and returns 0.
            num = Integer.parseInt(str.trim().replace(" ", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * Places a separator before the last two digits. For example, "5" gives ".05", "12" gives
     * ".12" and "12345" gives "123,45". Null or empty input gives "".
     */
    public static String setPenny(String src) {
        if (src == null || src.length() == 0)
            return "";
        switch (src.length()) {
            case 1:
                return (".0" + src);
            case 2:
                return ("." + src);
            default:
                return (src.substring(0, src.length() - 2) + "," +  src.substring(src.length() - 2));
        }
    }

    public static int getTextHeight(String input, int maxWidth, float size, Typeface font) {
        TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mPaint.setTextSize(size);
        mPaint.setTypeface(font);
        // The count grows once per breakText chunk. The height is then lines times
        // the "Py" bounds height plus ascent and descent.
        int lineCount = 0;
        int length = input.length();
        int start = 0;
        while (start < length) {
            start += mPaint.breakText(input, start, length, true, maxWidth, null);
            lineCount++;
        }
        Rect textBounds = new Rect();
        // "Py" has both a capital ascender and a descender, so its bounds approximate the height
        // of one full line. Empty input leaves lineCount at 0, and the result is then just ascent
        // plus descent.
        mPaint.getTextBounds("Py", 0, 2, textBounds);
        return (int)Math.floor(lineCount * textBounds.height() + Math.abs(mPaint.ascent()) + Math.abs(mPaint.descent()));
    }

    public static void formatedString(TextView tv, String text, Resources res) {
        tv.setText(text);
    }

    /**
     * Strips "+", spaces and brackets, drops only a leading 8 (a leading 7 is kept) and formats
     * the rest. For example, "89161234567" with addSeven gives "+7 (916) 123 45 67". Concatenating
     * with "" turns null into the text "null".
     */
    public static String separatePhone(String mobile, boolean addSeven) {
        String tempMobile = "", result = "";
        mobile = ("" + mobile).replace("+", "");
        mobile = mobile.replace(" ", "");
        mobile = mobile.replace("(", "");
        mobile = mobile.replace(")", "");
        if (addSeven)
            result = "+7 ";
        else
            result = "";
        // An input that is empty after stripping makes charAt(0) throw
        // StringIndexOutOfBoundsException.
        if (mobile.charAt(0) == '8') {
            tempMobile = mobile.substring(1);
        } else {
            tempMobile = mobile;
        }
        // Digits are grouped 3-3-2-2: "(" goes before index 0, ") " before index 3, and a space
        // before indexes 6 and 8. Any digits past the tenth stay attached to the last group.
        for (int i = 0, sz = tempMobile.length(); i < sz; i++) {
            if (i == 0)
                result += "(";
            else if (i == 3)
                result += ") ";
            else if (i == 6 || i == 8)
                result += " ";
            result += tempMobile.substring(i, i + 1);
        }
        return result;
    }

    public static String getCorrectPhone(String mobile) {
        // Removes dashes, spaces and brackets and turns every "+7" into "8", so "+7 (916)
        // 123-45-67" becomes "89161234567". A null input becomes the text "null".
        mobile = ("" + mobile).replace("-", "");
        mobile = mobile.replace("+7", "8");
        mobile = mobile.replace(" ", "");
        mobile = mobile.replace("(", "");
        mobile = mobile.replace(")", "");
        return mobile;
    }

    public static void sendSms(String messageText, String phoneNumber){
        // Builds an smsto: URI for the number and carries the text in the "sms_body" extra. If no
        // app can handle it, the failure is printed.
        String uriPrefix = "smsto:" + phoneNumber;
        Uri smsUri = Uri.parse(uriPrefix);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
        smsIntent.putExtra("sms_body", messageText);
        try{
            MainActivity.getActivity().startActivity(smsIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getCodeWithSpace(String code) {
        if (code == null || code.length() == 0)
            return "";
        String result = "";
        int count = 0, mod = 0;
        // Codes of up to 10 characters get one space at length / 2. For example, "123456" gives
        // "123 456" and "12345" gives "12 345".
        if (code.length() <= 10)
            mod = code.length() / 2;
        if (code.length() > 10)
            for (int i = 0, sz = code.length(); i < sz;i++) {
                // For longer codes, characters go in groups of four, and a newline takes the place
                // of the space before every sixteenth character. Twenty characters therefore give
                // four groups of four, a newline, then the last four.
                if (count % 16 == 0 && count > 0)
                    result += "\n";
                else {
                    if (code.length() > 10 && count % 4 == 0 && count > 0)
                        result += " ";
                }
                result += code.charAt(i);
                count++;
            }
        else
            for (int i = 0, sz = code.length(); i < sz;i++) {
                if (count == mod)
                    result += " ";
                result += code.charAt(i);
                count++;
            }
        return result;
    }

    public static String getStringWithSpace(String code, boolean penny) {
        if (code == null || code.length() == 0)
            return "";
        String result = "";
        int mod = 0, pennyMod = 0;
        if (penny)
            pennyMod = 3;
        mod = 0;// a space before every group of three digits
        // Walks from the right and prepends digits, so "1234567" gives "1 234 567". With penny
        // set, the last three characters skip grouping and are appended unchanged, so "1234,50"
        // gives "1 234,50".
        for (int i = code.length() - 1 - pennyMod; i >= 0;i--) {
            if (mod % 3 == 0 && mod > 0) {
                result = " " + result;
            }
            result = code.charAt(i) + result;
            mod++;
        }
        if (penny)
            result += code.substring(code.length() - pennyMod);
        return result;
    }

    public static String plurarToString(int count, String []list, boolean addCount) {
        String strFormat = "";
        // Same selection rule as getSearchResults but over the caller's array. With addCount
        // false, the chosen form is returned without formatting.
        int num = (count < 20 ? count : count % 10);
        strFormat = list[(num == 1 ? 0 : (num > 1 && num < 5) ? 1 : 2)];
        return (addCount ? String.format(strFormat, count) : strFormat);
    }

    /**
     * Joins the values with commas, so [1, 2, 3] gives "1,2,3". An empty array leaves st empty,
     * and substring(0, -1) then throws.
     */
    public static String arrayToString(int[] ar) {
        String st = "";
        for (int i = 0; i < ar.length; i++) {
            st += ar[i] + ",";
        }
        return st.substring(0, st.length() - 1);
    }

    /**
     * True when either the GPS provider or the network provider is enabled.
     */
    public static boolean checkLocationServiceEnabled(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps_enabled || network_enabled;
    }

    public static void sendMail(String mail) {
        // Opens a chooser for a mailto: intent addressed to mail. The chooser title comes from
        // R.string.txt_choose_mail_app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mail, null));
        try {
            MainActivity.getActivity().startActivity(Intent.createChooser(intent, MainActivity.getActivity().getString(R.string.txt_choose_mail_app)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null context or any exception counts as online. Otherwise it needs an active network that
     * is connected or connecting.
     */
    public static boolean isOnline(Context context) {
        if(context==null)
            return true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        }catch (Exception e){return true;}
    }

    public static void openUrl(String url) {
        // Only ActivityNotFoundException is caught, so an URL that no app handles is ignored
        // quietly.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            MainActivity.getActivity().startActivity(i);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Compares latitude and longitude as strings rounded to three decimals in the default locale,
     * and both must match. For example, 55.75581 and 55.75649 both format as "55.756" and count as
     * equal. Null locations throw.
     */
    public static boolean isCompareLocations(final Location location, final Location lastLocation) {
        boolean isCompareLocations = true;
        String strLat = String.format("%.3f", location.getLatitude());
        String strLong = String.format("%.3f", location.getLongitude());
        String strLastLat = String.format("%.3f", lastLocation.getLatitude());
        String strLastLong = String.format("%.3f", lastLocation.getLongitude());
        if (!(strLat.equalsIgnoreCase(strLastLat) && strLong.equalsIgnoreCase(strLastLong)))
            isCompareLocations = false;
        LogSystem.e("Utils", "isCompareLocations::location = (" + strLat + ", " + strLong + "), lastLocation = (" + strLastLat + ", " + strLastLong + "), isCompare = " + isCompareLocations);
        return isCompareLocations;
    }

    /**
     * Takes the first 10 of the 32 hex characters of a random UUID once its dashes are removed.
     */
    public static String generateUUID() {
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.replace("-", "");
        uuid = uuid.substring(0, 10);
        return uuid;
    }

    /**
     * Keys HMAC-MD5 with the UTF-8 bytes of key and digests the ASCII bytes of the message. Any of
     * the caught exceptions leaves the result null.
     */
    public static String sStringToHMACMD5(String whatToEncode, String key) {
        String result = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5");
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(secretKeySpec);
            byte[] digest = mac.doFinal(whatToEncode.getBytes("ASCII"));
            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // 0xFF & turns the signed byte into 0–255. A single-digit result such as "a" is
                // padded to "0a", so 16 digest bytes always give 32 characters.
                String hex = Integer.toHexString(0xFF & digest[i]);
                if (hex.length() == 1)
                    hash.append('0');
                hash.append(hex);
            }
            result = hash.toString();
        } catch (UnsupportedEncodingException e) {
        } catch (InvalidKeyException e) {
        } catch (NoSuchAlgorithmException e) {
        }catch (IllegalArgumentException e) {
        }
        return result;
    }

    /**
     * Like isOnline, any exception keeps the default true, including a null context. Only a
     * missing or disconnected network returns false.
     */
    public static boolean isNetworkConnectionOnline(Context context) {
        boolean isOnline = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (!(netInfo != null && netInfo.isConnectedOrConnecting()))
                isOnline = false;
        } catch (Exception e){
        }
        return isOnline;
    }

    /**
     * Returns true when the "type" extra, or the string form of any other extra, contains
     * "PayControl". Each key and value is passed to LogSystem.e, and a null intent or missing
     * extras give false.
     */
    public static boolean parseIntent(Intent intent) {
        boolean isPush = false;
        if(intent == null)
            return isPush;
        Bundle extras = intent.getExtras();
        if(extras != null)
        {
            for(String key: extras.keySet())
            {
                Object obj = extras.get(key);
                String strValue = String.valueOf(obj);
                LogSystem.e("Utils", "key = " + key + ", value = " + strValue);
                if (key.equalsIgnoreCase("type")) {
                    String type = extras.getString("type");
                    if (type != null && type.contains("PayControl"))
                        isPush = true;
                } else {
                    if (strValue != null && strValue.contains("PayControl"))
                        isPush = true;
                }
            }
            // check the "type" key once more directly
            if (!isPush && extras.containsKey("type")) {
                String type = extras.getString("type");
                if (type != null && type.contains("PayControl"))
                    isPush = true;
            }
        }
        LogSystem.e("Utils", "isPush = " + isPush);
        return isPush;
    }

    public static SpannableString rubleText(String value, String needString) {
        if (value == null)
            value = "";
        SpannableString spannableString = new SpannableString(value);
        // needString must occur in value. Otherwise the start index is -1 and setSpan throws. Only
        // its first occurrence is struck through.
        spannableString.setSpan(new StrikethroughSpan(), value.indexOf(needString), value.indexOf(needString) + needString.length(), 0);
        return spannableString;
    }

    public static boolean isValidURL(String name) {
        try {
            // Passes only when java.net.URL accepts the text and it also converts to a URI. No
            // connection is opened.
            final URL url = new URL(name);
            url.toURI();
            return true;
        } catch (MalformedURLException exception) {
            return false;
        } catch (URISyntaxException exception) {
            return false;
        }
    }

    public static int parseIntFromString(String value) {
        // Removes every non-digit before parsing, so "+7 (916)" gives 7916 and a minus sign is
        // dropped as well. A null value throws before reaching parseInt.
        String pattern = "[\\D]";
        return parseInt(value.replaceAll(pattern, ""));
    }
}

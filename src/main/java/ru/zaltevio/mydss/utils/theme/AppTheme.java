/*
 * Holds a theme made of skin lists (images, colors, icon tints, fonts, texts), builds it from JSON
 * or from a downloaded zip, writes it back to JSON and paints it onto a view tree. A theme built
 * from a URL downloads the zip into app-private storage on an AsyncTask, checks that every entry
 * stays inside the target folder, unpacks it into a folder named by filename, reads skin/skin.json
 * and parses it with loadTheme, then tells the listener. applyTheme walks a ViewGroup recursively.
 * For each view it uses the first skin whose tag matches the view's tag to set colors, tints,
 * backgrounds, typefaces or images, and can animate colors over FADE_TIME ms. Font files are read
 * from filesDir/filename/skin, and images get filename + "/skin" as their folder argument, so
 * filename must be set before any of these run.
 */
package ru.zaltevio.mydss.utils.theme;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.AndroidVersionUtil;
import ru.zaltevio.mydss.utils.ImageLoader;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.theme.skins.ColorSkin;
import ru.zaltevio.mydss.utils.theme.skins.FontSkin;
import ru.zaltevio.mydss.utils.theme.skins.IconsSkin;
import ru.zaltevio.mydss.utils.theme.skins.ImageSkin;
import ru.zaltevio.mydss.utils.theme.skins.Item;
import ru.zaltevio.mydss.utils.theme.skins.TextSkin;

public class AppTheme extends Item {

    private static final long serialVersionUID = 33332459011L;

    /**
     * Skin lists start empty; the setters accept any value, including null, which is why each
     * getter recreates an empty list when it finds null.
     */
    private List<ImageSkin> images = new ArrayList<>();
    private List<ColorSkin> colors = new ArrayList<>();
    private List<IconsSkin> icons = new ArrayList<>();
    private List<FontSkin> fonts = new ArrayList<>();
    private List<TextSkin> texts = new ArrayList<>();
    /**
     * Set by downloadTheme and by loadTheme from the "url" key, and written back by saveTheme.
     */
    private String url;
    /**
     * Names the downloaded zip (filename + ".zip") and the unpacked folder under filesDir; isExist
     * and removeTheme work on that folder.
     */
    private String filename;
    /**
     * False while loadTheme(String) runs, and it stays false if the input is null or parsing
     * throws; true after a full parse or after loadTheme(). createAppThemeFromWeb and
     * onPostExecute decide on it.
     */
    private boolean init;
    /**
     * Needed for file storage, color resources and strings; the download task and every apply
     * method dereference it.
     */
    private Context context;
    /**
     * Marks a theme that has no package on disk; isExist reports such a theme as present without
     * checking files.
     */
    private boolean withoutTheme;
    /**
     * Set by each applyTheme call and cleared after a root pass, so applyTheme(ViewGroup) animates
     * only while a caller has left it set.
     */
    private boolean animate;


    /**
     * Duration in milliseconds of every color animation here: background, status bar, icon tint
     * and text color.
     */
    public final static int FADE_TIME = 250;


    public boolean isWithoutTheme() {
        return withoutTheme;
    }

    public void setWithoutTheme(boolean withoutTheme) {
        this.withoutTheme = withoutTheme;
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    //---name for theme
    public String getFilename() {
        return filename;
    }

    //---name for theme
    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<IconsSkin> getIcons() {
        // Lazily replaces a null list so callers can iterate or add without a null check; the same
        // pattern holds for the other list getters.
        if (icons == null)
            icons = new ArrayList<>();
        return icons;
    }

    public void setIcons(List<IconsSkin> icons) {
        this.icons = icons;
    }

    public List<FontSkin> getFonts() {
        if (fonts == null)
            fonts = new ArrayList<>();
        return fonts;
    }

    public void setFonts(List<FontSkin> fonts) {
        this.fonts = fonts;
    }

    public List<ImageSkin> getImages() {
        if (images == null)
            images = new ArrayList<>();
        return images;
    }

    public List<ColorSkin> getColors() {
        if (colors == null)
            colors = new ArrayList<>();
        return colors;
    }

    public List<TextSkin> getTexts() {
        if (texts == null)
            texts = new ArrayList<>();
        return texts;
    }

    public void setTexts(List<TextSkin> texts) {
        this.texts = texts;
    }

    public void setImages(List<ImageSkin> images) {
        this.images = images;
    }

    public void setColors(List<ColorSkin> colors) {
        this.colors = colors;
    }


    public AppTheme(Context context, String jsonForTheme) {
        // Parses at once; check init afterwards, since a null or malformed string leaves the theme
        // without skins and uninitialized.
        this.context = context;
        loadTheme(jsonForTheme);
    }

    public AppTheme(Context context, String url, String filename, ThemeLoadListener loadlistener) {
        this.context = context;
        // filename is stored before the download starts because the background task names the zip
        // file after it.
        this.filename = filename;
        downloadTheme(url, loadlistener);
    }

    public static AppTheme createAppThemeFromWeb(Context context, String json) {

        AppTheme theme = new AppTheme(context, json);
        // A failed or skipped parse gives null rather than a half-built theme.
        if (!theme.init)
            return null;

        return theme;
    }

    /**
     * The download runs in the background, so the theme is returned before it is loaded; the
     * listener hears when it is.
     */
    public static AppTheme createAppThemeFromWeb(Context context, String url, String filename, ThemeLoadListener loadlistener) {

        return new AppTheme(context, url, filename, loadlistener);
    }

    public JSONObject saveTheme() {

        // Each skin appends itself to its array through its own saveTheme, and loadTheme(String)
        // reads back the same keys. Any exception is swallowed, so a partly filled object can be
        // returned.
        JSONObject json = new JSONObject();
        try {

            //--- save image
            JSONArray imagesJson = new JSONArray();
            for (ImageSkin imageSkin : getImages()) {
                imageSkin.saveTheme(imagesJson);
            }

            json.put("images", imagesJson);

            //--- save colors
            JSONArray colorsJson = new JSONArray();
            for (ColorSkin colorSkin : getColors()) {
                colorSkin.saveTheme(colorsJson);
            }

            json.put("colors", colorsJson);


            //--- save icons
            JSONArray iconsJson = new JSONArray();
            for (IconsSkin iconsSkin : getIcons()) {
                iconsSkin.saveTheme(iconsJson);
            }

            json.put("icons", iconsJson);


            //--- save fonts
            JSONArray fontsJson = new JSONArray();
            for (FontSkin fontSkin : getFonts()) {
                fontSkin.saveTheme(fontsJson);
            }

            json.put("fonts", fontsJson);


            //--- save texts
            JSONArray textsJson = new JSONArray();
            for (TextSkin textSkin : getTexts()) {
                textSkin.saveTheme(textsJson);
            }

            json.put("texts", textsJson);
            // JSONObject.put with a null value removes the key, so a null filename or url is left
            // out, and loadTheme then leaves that field unset.
            json.put("filename", filename);
            json.put("url", url);
            json.put("withoutTheme", withoutTheme);

        } catch (Exception ex) {
        }

        return json;
    }

    /**
     * Marks the theme as loaded but without a package; onPostExecute uses this when the download
     * gives no zip path.
     */
    public void loadTheme() {
        init = true;
        setWithoutTheme(true);
    }

    public void loadTheme(String jsonstring) {
        // Cleared first so a failure anywhere below leaves init false.
        init = false;


        if (jsonstring == null) {
            return;
        }

        // Skins are appended to the current lists, not swapped in, so parsing twice into one
        // object doubles them. Missing keys are skipped, and a parse error keeps whatever was
        // added before it.
        try {
            JSONObject json = new JSONObject(jsonstring);

            //--- load images
            if (json.has("images")) {
                JSONArray imagesJson = json.getJSONArray("images");
                for (int i = 0; i < imagesJson.length(); i++) {
                    getImages().add(new ImageSkin(imagesJson.getJSONObject(i)));
                }
            }


            //--- load colors
            if (json.has("colors")) {
                JSONArray colorsJson = json.getJSONArray("colors");
                for (int i = 0; i < colorsJson.length(); i++) {
                    getColors().add(new ColorSkin(colorsJson.getJSONObject(i)));
                }
            }


            //--- load icons
            if (json.has("icons")) {
                JSONArray iconsJson = json.getJSONArray("icons");
                for (int i = 0; i < iconsJson.length(); i++) {
                    getIcons().add(new IconsSkin(iconsJson.getJSONObject(i)));
                }
            }


            //--- load fonts
            if (json.has("fonts")) {
                JSONArray fontsJson = json.getJSONArray("fonts");
                for (int i = 0; i < fontsJson.length(); i++) {
                    getFonts().add(new FontSkin(fontsJson.getJSONObject(i)));
                }
            }


            //--- load texts
            if (json.has("texts")) {
                JSONArray textsJson = json.getJSONArray("texts");
                for (int i = 0; i < textsJson.length(); i++) {
                    getTexts().add(new TextSkin(textsJson.getJSONObject(i)));
                }
            }


            if (json.has("filename")) {
                setFilename(json.getString("filename"));
            }

            if (json.has("url")) {
                setUrl(json.getString("url"));
            }


            // A missing withoutTheme key means false, so a parsed package is treated as one that
            // lives on disk.
            if (json.has("withoutTheme")) {
                setWithoutTheme(json.getBoolean("withoutTheme"));
            } else
                setWithoutTheme(false);

            // Reached only when every present key parsed without an exception.
            init = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    public void copy(AppTheme theme) {
        // The other theme's list objects are shared, not their elements copied, so later edits to
        // either theme's lists show in both. Filename, url and the flags are not taken.
        setFonts(theme.getFonts());
        setIcons(theme.getIcons());
        setTexts(theme.getTexts());
        setImages(theme.getImages());
        setColors(theme.getColors());
    }

    public void downloadTheme(String url, ThemeLoadListener loadlistener) {
        setUrl(url);
        // The url is stored before the task starts; the result arrives later on the main thread in
        // onPostExecute.
        new DownloadFileFromURL(loadlistener).execute(url);
    }


    /**
     * A non-static inner class: it reads filename and context of the enclosing theme and calls
     * that theme's loadTheme and listener.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private ThemeLoadListener loadlistener;

        public DownloadFileFromURL(ThemeLoadListener loadlistener) {
            this.loadlistener = loadlistener;
        }


        /**
         * Before starting background thread
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // Only the first URL passed to execute is used.
                URL url = new URL(f_url[0]);

                URLConnection connection = url.openConnection();
                connection.connect();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = context.openFileOutput(filename + ".zip", Context.MODE_PRIVATE);

                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // openFileOutput stores files in getFilesDir, so this path names the file just
                // written, for example files/dark.zip when filename is "dark".
                return context.getFilesDir().getAbsolutePath() + "/" + filename + ".zip";
            } catch (Exception e) {
                LogSystem.e("Error: ", e.getMessage());
                // Only an unknown-host failure gives a non-null result; any other failure falls
                // through to null.
                if (e instanceof UnknownHostException) {
                    return "test";
                }
            }
            return null;
        }


        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String zipPath) {

            // With no zip, the theme becomes a without-theme theme and the listener is still told
            // of success with it.
            if (zipPath == null) {
                loadTheme();
                if (loadlistener != null)
                    loadlistener.onLoadSuccess(AppTheme.this, true);
                return;
            }

            // Unzip, then read skin/skin.json; if either step yields null, the listener is not
            // called.
            File filejson = unzipped(zipPath, filename);

            if (filejson != null) {
                String jsonString = readingJson(filejson);
                if (jsonString != null) {
                    loadTheme(jsonString);
                    // The listener hears only when the parse completed and set init.
                    if (loadlistener != null && init)
                        loadlistener.onLoadSuccess(AppTheme.this, true);
                }
            }
        }
    }

    private String readingJson(File file) {
        // Reads line by line and joins lines with '\n', so the text always ends in a newline; on
        // any read error it logs and returns null.
        BufferedReader reader = null;
        try {
            final StringBuilder builder = new StringBuilder();
            FileInputStream is;


            is = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            reader.close();

            return builder.toString();
        } catch (Exception e) {
            LogSystem.e("Error: ", e.getMessage());
            return null;
        }

    }

    public boolean isExist() {
        // A without-theme theme needs nothing on disk, so it counts as present.
        if (withoutTheme)
            return true;
        // Checks the unpacked folder, not the zip, which unzipped deletes after extracting.
        File folder = new File(context.getFilesDir().getAbsolutePath() + "/" + filename);
        return folder.exists();
    }

    public void removeTheme() {
        // Removes the unpacked folder with all its files.
        String file = context.getFilesDir().getAbsolutePath() + "/" + filename;
        File fileOrDirectory = new File(file);
        deleteRecursive(fileOrDirectory);
    }


    void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete does not remove a directory that still has
        // entries.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }


    private File unzipped(String file, String filename) {
        try {
            // Strips only a trailing ".zip": ".../files/dark.zip" gives the folder
            // ".../files/dark", and the method then returns ".../files/dark/skin/skin.json"
            // whether or not that file exists.
            String folder = file.replaceAll("\\.zip$", "");
            File folderFile = new File(folder);
            folderFile.mkdirs();
            ZipFile zipFile = new ZipFile(file);
            // If any entry would land outside the folder, nothing is extracted, null is returned
            // and the zip stays on disk.
            if (!entriesStayInside(zipFile, folderFile))
                return null;
            // The zip is deleted only after extraction succeeded.
            zipFile.extractAll(folder);
            (new File(file)).delete();
            return new File(folder + "/skin/skin.json");
        } catch (Exception ex) {
            return null;
        }
    }

    private boolean entriesStayInside(ZipFile zipFile, File baseDir) throws Exception {
        // Canonical paths resolve ".." segments, so an entry named "../x" under /data/files/dark
        // becomes /data/files/x and fails both checks below.
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/files/darkness from passing the
        // startsWith test.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        for (Object header : zipFile.getFileHeaders()) {
            String entryPath = new File(baseDir, ((FileHeader) header).getFileName()).getCanonicalPath();
            // Equality admits an entry that resolves to the folder itself.
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix))
                return false;
        }
        return true;
    }

    public String getFeedback() {
        // Uses the first feedback text skin, falling back to its default text when the text is
        // empty; "" when no skin is marked feedback.
        for (TextSkin textSkin : getTexts()) {
            if (textSkin.isFeedback()) {
                return textSkin.getText().isEmpty() ? textSkin.getDefaultText() : textSkin.getText();
            }
        }
        return "";
    }

    public String getAbout() {
        // Unlike getFeedback, there is no fallback to a default text.
        for (TextSkin textSkin : getTexts()) {
            if (textSkin.isAbout()) {
                return textSkin.getText();
            }
        }
        return "";
    }

    public int getProgressColor() {
        // The first progress color skin wins. -1 means no skin matched; as a color int it is the
        // same value as opaque white.
        for (ColorSkin colorSkin : getColors()) {
            if (colorSkin.isProgressColor()) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // and nothing here catches it.
                return colorSkin.toColor().isEmpty() ? ContextCompat.getColor(context, colorSkin.getDefaultColor()) : Color.parseColor(colorSkin.getColor());
            }
        }
        return -1;
    }

    public int getBackground() {
        for (ColorSkin colorSkin : getColors()) {
            if (colorSkin.isBackgroundColor()) {
                return colorSkin.toColor().isEmpty() ? ContextCompat.getColor(context, colorSkin.getDefaultColor()) : Color.parseColor(colorSkin.getColor());
            }
        }
        return -1;
    }

    public int getMainColor() {
        // The main text color comes from the font skins, not from the color skins.
        for (FontSkin fontSkin : getFonts()) {
            if (fontSkin.isMainFont()) {
                return fontSkin.toColor().isEmpty() ? ContextCompat.getColor(context, fontSkin.getDefaultColor()) : Color.parseColor(fontSkin.getColor());
            }
        }
        return -1;
    }

    /**
     * Returns the first font skin marked as edit text, or null when none is.
     */
    public FontSkin getEditTextSkin() {
        for (FontSkin fontSkin : getFonts()) {
            if (fontSkin.isEditText()) {
                return fontSkin;
            }
        }
        return null;
    }

    public void applyTheme(ViewGroup view) {
        // A plain pass: no window, it keeps the stored animate flag and, not being a root pass,
        // leaves both the status bar and the flag alone.
        applyTheme(view, null, isAnimate(), false);
    }

    public void applyTheme(ViewGroup view, Window window, boolean animate) {
        // A root pass: after the walk it also colors the status bar and clears the animate flag.
        applyTheme(view, window, animate, true);
    }


    public void applyTheme(ViewGroup view, Window window, boolean animate, boolean rootview) {
        setAnimate(animate);
        // The group itself is colored before its children. The checks below run in order: EditText
        // must come before TextView and Toolbar before ViewGroup, because each is a subclass of
        // the later type.
        applyThemeForColor(view, animate);
        for (int j = 0; j < view.getChildCount(); j++) {
            View viewI = view.getChildAt(j);

            if (viewI instanceof ImageView) {
                if (!getImages().isEmpty())
                    applyThemeForImage((ImageView) viewI, animate);
                if (!getIcons().isEmpty())
                    applyThemeForIcons((ImageView) viewI, animate);
            }
            else if (viewI instanceof EditText) {
                if (!getFonts().isEmpty())
                    applyThemeForEditText((EditText) viewI, animate);
            }
            else if (viewI instanceof AppCompatTextView
                    && viewI.getTag() != null && viewI.getTag().toString().startsWith("_btn")) {
                if (!getFonts().isEmpty()) {
                    applyThemeForFont((TextView) viewI, animate, true);
                    applyThemeForFont((AppCompatTextView) viewI);
                }
            }
            else if (viewI instanceof TextView) {
                if (!getFonts().isEmpty())
                    applyThemeForFont((TextView) viewI, animate, false);
            }
            else if (viewI instanceof Toolbar) {
                applyThemeForToolbar((Toolbar) viewI, animate);
            }
            else if (viewI instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView) viewI;
                // RecyclerView rows are not walked; the adapter is asked to rebind them instead.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
            else if (viewI instanceof ViewGroup) {
                // A nested group gets its color skin, a state-list background from a font skin
                // with its tag, and then a recursive non-root pass.
                applyThemeForColor(viewI, animate);
                applyThemeForFont(viewI);
                applyTheme((ViewGroup) viewI, null, animate, false);
            }

        }

        if (rootview) {
            changeStatusBar(window, animate);
        }

        // Clearing the flag keeps later applyTheme(ViewGroup) calls, which read isAnimate, from
        // animating.
        if (rootview)
            setAnimate(false);
    }

    public void changeStatusBar(Window window, boolean animate) {
        if (window == null || getColors().isEmpty())
            return;
        // The first status bar skin handled returns at once, even below Lollipop, where nothing is
        // set; if it throws, the next status bar skin is tried.
        for (ColorSkin colorSkin : getColors()) {
            if (colorSkin.isStatusBarColor()) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (colorSkin.toColor().isEmpty())
                            window.setStatusBarColor(ContextCompat.getColor(context, colorSkin.getDefaultColor()));
                        else {
                            // The window must draw system bar backgrounds for a status bar color
                            // to show.
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            if (animate) {
                                // ObjectAnimator calls setStatusBarColor through the property
                                // name, fading from the default resource color to the themed
                                // color.
                                ObjectAnimator animator = ObjectAnimator.ofObject(window, "statusBarColor", new ArgbEvaluator(), ContextCompat.getColor(context, colorSkin.getDefaultColor()), Color.parseColor(colorSkin.getColor()));
                                animator.setDuration(FADE_TIME);
                                animator.start();
                            } else
                                window.setStatusBarColor(Color.parseColor(colorSkin.getColor()));
                        }
                    }
                    return;
                } catch (Exception ex) {
                }
            }
        }
    }

    //====================params for view
    private void applyThemeForImage(final ImageView imageView, boolean animate) {
        // The first image skin whose tag matches is applied; an exception moves on to the next
        // matching skin.
        for (ImageSkin imageSkin : getImages()) {
            if (!imageSkin.equalTag(imageView.getTag()))
                continue;
            try {
                if (imageSkin.getUrl().isEmpty()) {
                    // An empty url with a default of 0 hides the view; a nonzero default is shown
                    // as a resource.
                    if (imageSkin.getDefaultImage() == 0) {
                        imageView.setVisibility(View.GONE);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageResource(imageSkin.getDefaultImage());
                    }
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    if (animate)
                        ImageLoader.loadFadeImage(imageView.getContext(), imageView, imageSkin.getUrl(), filename + "/skin");
                    else
                        ImageLoader.loadImage(imageView.getContext(), imageView, imageSkin.getUrl(), filename + "/skin");
                }
            } catch (Exception ex) {
                continue;
            }
            break;
        }
    }

    private void applyThemeForColor(final View view, boolean animate) {
        // Same first-match loop as for images: an empty color uses the default resource, otherwise
        // the parsed color, animated from the default when asked.
        for (ColorSkin colorSkin : getColors()) {
            if (!colorSkin.equalTag(view.getTag()))
                continue;
            try {
                if (colorSkin.toColor().isEmpty())
                    view.setBackgroundColor(ContextCompat.getColor(context, colorSkin.getDefaultColor()));
                else {
                    if (animate) {
                        ObjectAnimator animator = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), ContextCompat.getColor(context, colorSkin.getDefaultColor()), Color.parseColor(colorSkin.getColor()));
                        animator.setDuration(FADE_TIME);
                        animator.start();
                    } else
                        view.setBackgroundColor(Color.parseColor(colorSkin.getColor()));
                }
            } catch (Exception ex) {
                continue;
            }
            break;
        }
    }


    private void applyThemeForIcons(final ImageView view, boolean animate) {
        // Two passes, icon skins then font skins, each setting a color filter. When both match the
        // tag the font skin runs last and wins; toolbar icons tagged "_toolbar_font" are tinted
        // this way.
        for (IconsSkin iconsSkin : getIcons()) {
            if (!iconsSkin.equalTag(view.getTag()))
                continue;
            try {
                if (iconsSkin.toColor().isEmpty()) {
                    view.setColorFilter(ContextCompat.getColor(context, iconsSkin.getDefaultColor()));
                } else {
                    if (animate) {
                        // The "colorFilter" property makes ObjectAnimator call setColorFilter(int)
                        // on every frame.
                        ObjectAnimator animator = ObjectAnimator.ofObject(view, "colorFilter", new ArgbEvaluator(), ContextCompat.getColor(context, iconsSkin.getDefaultColor()), Color.parseColor(iconsSkin.getColor()));
                        animator.setDuration(FADE_TIME);
                        animator.start();
                    } else
                        view.setColorFilter(Color.parseColor(iconsSkin.getColor()));
                }
            } catch (Exception ex) {
                continue;
            }
            break;
        }
        for (FontSkin fontSkin : getFonts()) {
            if (!fontSkin.equalTag(view.getTag()))
                continue;
            try {
                if (fontSkin.toColor().isEmpty()) {
                    view.setColorFilter(ContextCompat.getColor(context, fontSkin.getDefaultColor()));
                } else {
                    if (animate) {
                        ObjectAnimator animator = ObjectAnimator.ofObject(view, "colorFilter", new ArgbEvaluator(), ContextCompat.getColor(context, fontSkin.getDefaultColor()), Color.parseColor(fontSkin.getColor()));
                        animator.setDuration(FADE_TIME);
                        animator.start();
                    } else
                        view.setColorFilter(Color.parseColor(fontSkin.getColor()));
                }
            } catch (Exception ex) {
                continue;
            }
            break;
        }
    }

    public void applyThemeForEditText(EditText editText, boolean animate) {
        // Tints the existing background, then always applies the font skin with the same tag, even
        // when no skin matched here.
        for (FontSkin fontSkin : getFonts()) {
            if (!fontSkin.equalTag(editText.getTag()))
                continue;
            try {
                Drawable background = editText.getBackground();
                // MULTIPLY keeps the drawable's shape and alpha and scales its colors by the skin
                // color.
                background.setColorFilter(fontSkin.toColor().isEmpty() ? ContextCompat.getColor(context, fontSkin.getDefaultColor()) : Color.parseColor(fontSkin.getColor()), PorterDuff.Mode.MULTIPLY);
                // Picks setBackground or setBackgroundDrawable by AndroidVersionUtil's check; both
                // set the same tinted drawable.
                if (AndroidVersionUtil.isGreaterThanJellyBean()) {
                    editText.setBackground(background);
                } else {
                    editText.setBackgroundDrawable(background);
                }
            } catch (Exception ex) {
                continue;
            }
            break;
        }
        applyThemeForFont(editText, animate, false);
    }

    private void applyThemeForFont(final TextView button, boolean animate, boolean isbutton) {
        // Flat buttons take a ColorStateList from the skin; other views take one color, and a
        // "_push_font" skin also recolors the background with its additional color.
        for (FontSkin fontSkin : getFonts()) {
            if (!fontSkin.equalTag(button.getTag()))
                continue;
            try {
                if (fontSkin.isFlatButton())
                    button.setTextColor(fontSkin.createColorStateList(context));
                else {
                    String colorStr = fontSkin.getColor();
                    int colorInt = fontSkin.getDefaultColor();
                    if (fontSkin.getTag().equalsIgnoreCase("_push_font"))
                        applyThemeForBackground(button, fontSkin, animate);
                    if (fontSkin.toColor().isEmpty())
                        button.setTextColor(ContextCompat.getColor(context, colorInt));
                    else {
                        if (animate) {
                            ObjectAnimator animator = ObjectAnimator.ofObject(button, "textColor", new ArgbEvaluator(), ContextCompat.getColor(context, colorInt), Color.parseColor(colorStr));
                            animator.setDuration(FADE_TIME);
                            animator.start();
                        } else
                            button.setTextColor(Color.parseColor(colorStr));
                    }
                }

                // A font file name loads the typeface from filesDir/filename/skin; otherwise text
                // uses the default typeface and buttons use the family named by a string resource.
                if (!fontSkin.getFont().isEmpty()) {
                    // If the font file is missing createFromFile throws, and the loop moves to the
                    // next matching skin with the text color already set.
                    button.setTypeface(Typeface.createFromFile(context.getFilesDir().getAbsolutePath() + "/" + filename + "/skin/" + fontSkin.getFont()));
                } else {
                    if (!isbutton)
                        button.setTypeface(Typeface.DEFAULT);
                    else
                        button.setTypeface(Typeface.create(context.getString(R.string.font_fontFamily_medium), Typeface.NORMAL));

                }

            } catch (Exception ex) {
                continue;
            }
            break;
        }
    }

    public void applyThemeForBackground(View view, FontSkin fontSkin, boolean animate) {
        // An empty additional color falls back to the default additional color resource.
        int color = 0;
        if (fontSkin.toAdditionalColor().isEmpty()) {
            color = ContextCompat.getColor(context, fontSkin.getDefaultAdditionalColor());
        } else {
            color = Color.parseColor(fontSkin.getAdditionalColor());
        }

        final Drawable background = view.getBackground();
        // Only shape, gradient and plain color drawables are recolored; any other background is
        // left as it is.
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(color);
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(color);
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(color);
        }
    }


    public void applyThemeForFont(final AppCompatTextView button) {
        for (FontSkin fontSkin : getFonts()) {
            // Only skins marked as button count; an enabled button lets the skin set its
            // background, and a disabled one gets the skin's disabled state list.
            if (!fontSkin.equalTag(button.getTag()) || !fontSkin.isButton())
                continue;
            try {
                if (button.isEnabled()) {
                    fontSkin.setViewBackground(context, button);
                } else {
                    if (AndroidVersionUtil.isGreaterThanJellyBean()) {
                        button.setBackground(fontSkin.createDisableStateListDrawableForBtn(context));
                    } else {
                        button.setBackgroundDrawable(fontSkin.createDisableStateListDrawableForBtn(context));
                    }
                }

            } catch (Exception ex) {
                continue;
            }
            break;
        }
    }

    private void applyThemeForFont(final View view) {
        // Gives a nested ViewGroup a state-list background from the first matching font skin; a
        // skin that throws is skipped.
        for (FontSkin fontSkin : getFonts()) {
            if (!fontSkin.equalTag(view.getTag()))
                continue;
            try {

                if (AndroidVersionUtil.isGreaterThanJellyBean()) {
                    view.setBackground(fontSkin.createStateListDrawable(context));
                } else {
                    view.setBackgroundDrawable(fontSkin.createStateListDrawable(context));
                }


            } catch (Exception ex) {
                continue;
            }
            break;
        }
    }


    //====================params for toolbar
    public void applyThemeForToolbar(Toolbar toolbar, boolean animate) {
        // The toolbar and its children are retagged, so the "_toolbar_color" and "_toolbar_font"
        // skins control them and any earlier tags are lost.
        if (toolbar == null)
            return;
        try {
            toolbar.setTag("_toolbar_color");
            applyThemeForColor(toolbar, animate);

            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {

                    // The color tag is used first for the background; the font tag is then set,
                    // and it stays on the view after this method.
                    view.setTag("_toolbar_color");
                    applyThemeForColor(view, animate);

                    view.setTag("_toolbar_font");
                    applyThemeForFont((TextView) view, animate, true);

                } else if (view instanceof ImageView) {
                    view.setTag("_toolbar_font");
                    // The icon pass runs with the font tag, so a font skin tagged "_toolbar_font"
                    // tints the toolbar's icons.
                    applyThemeForIcons((ImageView) view, animate);
                }
            }
        } catch (Exception ex) {
        }
    }
    //====================end params for toolbar

    //====================params for view
    public void applyWindowBackground(Window window) {
        if (window == null || getColors().isEmpty())
            return;
        // Unlike the other loops, this one does not stop at a match: each background color skin is
        // applied in order, and the last one that succeeds wins.
        for (ColorSkin colorSkin : getColors()) {
            try {
                if (colorSkin.isBackgroundColor()) {
                    if (colorSkin.toColor().isEmpty())
                        window.getDecorView().setBackgroundColor(ContextCompat.getColor(context, colorSkin.getDefaultColor()));
                    else
                        window.getDecorView().setBackgroundColor(Color.parseColor(colorSkin.getColor()));

                }
            } catch (Exception ex) {
            }


        }
    }
}

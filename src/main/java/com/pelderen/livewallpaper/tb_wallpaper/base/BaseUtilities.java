/*
 * Builds and manages a theme folder under external storage named after the app package, with
 * subfolders for backgrounds, keys, fonts and icons. Default resources load in two steps: a JSON
 * list in assets is parsed into TmeResource entries stored on the Theme singleton, then the "file"
 * entries are copied from drawables or assets into the matching subfolder along with a
 * resources.json. combineJsonRes later merges those per-folder lists into one file at the theme
 * root and deletes them. Custom resources come either from a URL, downloaded to res.zip and
 * unpacked in place, or from a local folder copied in. Most public operations catch and log their
 * exceptions instead of throwing, so only zipping and directory creation report failure, through a
 * boolean.
 */
package com.pelderen.livewallpaper.tb_wallpaper.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.model.Theme;
import com.pelderen.livewallpaper.tb_wallpaper.model.TmeResource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utilities class for the base theme
 */
public final class BaseUtilities {

    /**
     * Private constructor to prevent instantiation
     */
    private BaseUtilities() {
    }

    /**
     * Get the path for the themes storage
     *
     * @param context
     * @return String path
     */
    public static String getThemePath(Context context) {

        // For a package name p this returns "<external storage root>/p"; nothing here creates the
        // folder.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName();
    }

    /**
     * Get the path for the backgrounds
     *
     * @param themePath
     * @return String path
     */
    public static String getThemeBackgroundsPath(String themePath) {

        // Like the other subfolder helpers, this only appends a fixed name, so themePath should
        // have no trailing slash: "/a/t" gives "/a/t/backgrounds".
        return themePath + "/backgrounds";
    }

    /**
     * Get the path for the keys
     *
     * @param themePath
     * @return String path
     */
    public static String getThemeKeysPath(String themePath) {

        return themePath + "/keys";
    }

    /**
     * Get the path for the fonts
     *
     * @param themePath
     * @return String path
     */
    public static String getThemeFontsPath(String themePath) {

        return themePath + "/fonts";
    }

    /**
     * Get the path for the icons
     *
     * @param themePath
     * @return String path
     */
    public static String getThemeIconsPath(String themePath) {

        return themePath + "/icons";
    }

    /**
     * Zips the files in a given path
     *
     * @param inPath source path
     * @param outPath dest path
     * @return boolean successful
     */
    public static boolean zipFileAtPath(String inPath, String outPath) {
        // Read chunk size, shared by the buffered input stream and the copy loop.
        final int BUFFER = 2048;

        boolean toReturn = false;
        BufferedInputStream origin = null;
        ZipOutputStream out = null;

        try {
            File sourceFile = new File(inPath);
            // Only direct children of inPath are zipped, each under its bare name, so the archive
            // is flat; a subdirectory makes FileInputStream throw, which ends with false and no
            // deletions.
            File[] files = sourceFile.listFiles();
            FileOutputStream dest = new FileOutputStream(outPath);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];
            for (File file : files) {
                FileInputStream fi = new FileInputStream(file.getPath());
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(file.getName());
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                // Each input is closed before the next is opened, so at most one is open when the
                // finally block runs.
                origin.close();
            }
            // Closing the ZipOutputStream writes the central directory. The source files are
            // deleted and the true result is set only after this succeeds.
            out.close();
            // Sources are removed only after the archive is complete; an earlier failure leaves
            // them all in place and returns false.
            for (File file : files) {
                file.delete();
            }
            toReturn = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(origin);
            Utils.closeQuietly(out);
        }

        return toReturn;
    }

    /**
     * Loads a custom resources zip
     *
     * @param source
     * @param mDstDir
     */
    public static void loadCustomResourceZip(String source, String mDstDir) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(source);
            // The cast means source must be an http or https URL; any other scheme throws here and
            // is only logged.
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            input = connection.getInputStream();
            // The download always goes to the fixed name res.zip in mDstDir and replaces any
            // earlier one; mDstDir must already exist.
            output = new FileOutputStream(mDstDir + "/res.zip");

            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed before unzip reopens the file, so all written bytes are on
            // disk.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }

        // Runs whether or not the download succeeded; a missing or partial res.zip is logged by
        // unzip and then removed.
        unzip(new File(mDstDir + "/res.zip"), mDstDir);

    }

    /**
     * Loads a custom resources folder
     *
     * @param source
     * @param mDstDir
     */
    public static void loadCustomResourceFolder(String source, String mDstDir) {

        File src = new File(source);

        // Each top-level entry goes through copy, which recurses, so subfolders keep their
        // structure under mDstDir.
        File[] srcFiles = src.listFiles();
        for (File srcFile : srcFiles) {
            copy(srcFile.getAbsolutePath(), mDstDir);
        }

    }

    /**
     * Unzips file into destination directory and deletes zip file after completion
     *
     * @param zipFile
     * @param mDstDir
     */
    private static void unzip(File zipFile, String mDstDir) {
        ZipInputStream zin = null;
        FileOutputStream fOut = null;

        try {
            FileInputStream fin = new FileInputStream(zipFile);
            zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze;
            byte[] buffer = new byte[8192];
            int count;
            // The trailing separator stops a sibling such as "/x/dst2" from passing the prefix
            // check for "/x/dst".
            String dstCanonical = new File(mDstDir).getCanonicalPath() + File.separator;
            while ((ze = zin.getNextEntry()) != null) {

                // Entry names may hold folders, so "img/a.png" resolves to mDstDir/img/a.png;
                // canonical paths resolve any ".." parts before the check.
                File outFile = new File(mDstDir, ze.getName());
                // Skip entries that would be written outside the destination directory
                if (!outFile.getCanonicalPath().startsWith(dstCanonical)) {
                    zin.closeEntry();
                    continue;
                }

                // Directory entries are created as folders, and an entry's parent folders are
                // created before it is written.
                if (ze.isDirectory()) {
                    outFile.mkdirs();
                    zin.closeEntry();
                    continue;
                }
                // Parents are created here as well, because an archive need not contain directory
                // entries for every folder.
                outFile.getParentFile().mkdirs();
                // An existing file with the same name is overwritten.
                fOut = new FileOutputStream(outFile);

                while ((count = zin.read(buffer)) != -1) {
                    fOut.write(buffer, 0, count);
                }

                // Each entry's stream is closed before the next opens, so the finally block covers
                // only one left open by an exception.
                fOut.close();
                zin.closeEntry();
            }

            zin.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        } finally {
            Utils.closeQuietly(fOut);
            Utils.closeQuietly(zin);
        }
        // The zip is removed whether or not extraction succeeded.
        deleteRecursive(zipFile);

    }

    /**
     * Loads the default resource type from assets into a directory
     *
     * @param context
     * @param jsonFile
     * @param mPath
     * @param resFolder
     */
    public static void loadDefaultResource(Context context, String jsonFile, String mPath, String resFolder) {

        // Must run first, because each move step reads the list this call stores on the Theme
        // singleton.
        readResFromAssets(context, jsonFile, resFolder);

        // resFolder must match one of these four names exactly; any other value only parses the
        // JSON.
        switch(resFolder) {
            case "keys":
                moveKeysResFromAssets(context, mPath);
                break;
            case "icons":
                moveIconsResFromAssets(context, mPath);
                break;
            case "backgrounds":
                moveBackgroundResFromAssets(context, mPath);
                break;
            case "fonts":
                moveFontsResFromAssets(context, mPath);
                break;
        }
    }

    /**
     * Reads the resources
     *
     * @param context
     * @param jsonRes
     * @param resFolder
     */
    public static void readResFromAssets(Context context, String jsonRes, String resFolder) {

        List<TmeResource> resources = new ArrayList<>();

        try {
            // The asset must be a JSON array of objects with string fields id, type and value. A
            // missing field throws before the setter below, so the Theme list for this folder is
            // left unchanged.
            InputStream is = context.getAssets().open(jsonRes);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String myJson = new String(buffer, "UTF-8");
            JSONArray arr = new JSONArray(myJson);
            JSONObject comp;
            for (int i = 0; i < arr.length(); i++) {
                comp = arr.getJSONObject(i);

                resources.add(new TmeResource(comp.getString("id"), comp.getString("type"), comp.getString("value")));
            }

            // The new list replaces any earlier one on the singleton; for an unknown folder name
            // it is discarded.
            switch(resFolder) {
                case "backgrounds":
                    Theme.getInstance().setBackgroundResources(resources);
                    break;
                case "icons":
                    Theme.getInstance().setIconResources(resources);
                    break;
                case "keys":
                    Theme.getInstance().setKeyResources(resources);
                    break;
                case "fonts":
                    Theme.getInstance().setFontResources(resources);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores Key resources in the Key Directory
     *
     * @param context
     */
    private static void moveKeysResFromAssets(Context context, String mPath) {
        // Only entries of type "file" are copied. id names a drawable resource and value is the
        // output file name; a resId of 0 (no such drawable) skips the entry without logging.
        List<TmeResource> keys = Theme.getInstance().getKeyResources();

        for (TmeResource k : keys) {
            if (k.getType().equals("file")) {
                int resId = context.getResources().getIdentifier(k.getId(), "drawable", context.getPackageName());
                if (resId != 0) {

                    try {
                        InputStream inputStream = context.getResources().openRawResource(resId);
                        // The keys subfolder must already exist, or FileOutputStream throws and
                        // the entry is only logged.
                        File file = new File(mPath + "/keys", k.getValue());
                        OutputStream outputStream = new FileOutputStream(file);
                        writeFile(inputStream, outputStream);

                    } catch (IOException io) {
                        io.printStackTrace();
                    }

                }
            }
        }

        // The JSON asset is copied as resources.json even if some files failed; combineJsonRes
        // reads it from there.
        moveJsonFromAssets(context, mPath + "/keys", "keys_resources.json");

    }

    /**
     * Move the icon resources
     *
     * @param context
     */
    private static void moveIconsResFromAssets(Context context, String mPath) {
        List<TmeResource> icons = Theme.getInstance().getIconResources();

        for (TmeResource ic : icons) {
            if (ic.getType().equals("file")) {
                // Same lookup as for keys: the id must match a drawable name in this package.
                int resId = context.getResources().getIdentifier(ic.getId(), "drawable", context.getPackageName());
                if (resId != 0) {
                    try {
                        InputStream inputStream = context.getResources().openRawResource(resId);
                        File file = new File(mPath + "/icons", ic.getValue());
                        OutputStream outputStream = new FileOutputStream(file);
                        writeFile(inputStream, outputStream);
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
            }
        }

        moveJsonFromAssets(context, mPath + "/icons", "icon_resources.json");
    }

    /**
     * Move the background resources
     *
     * @param context
     */
    private static void moveBackgroundResFromAssets(Context context, String mPath) {
        List<TmeResource> backgrounds = Theme.getInstance().getBackgroundResources();

        for (TmeResource bg : backgrounds) {
            if (bg.getType().equals("file")) {
                int resId = context.getResources().getIdentifier(bg.getId(), "drawable", context.getPackageName());
                if (resId != 0) {
                    try {
                        InputStream inputStream = context.getResources().openRawResource(resId);
                        // Like keys and icons, this needs mPath/backgrounds to exist already.
                        File file = new File(mPath + "/backgrounds", bg.getValue());
                        OutputStream outputStream = new FileOutputStream(file);
                        writeFile(inputStream, outputStream);
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
            }
        }

        moveJsonFromAssets(context, mPath + "/backgrounds", "background_resources.json");
    }

    /**
     * Move the font resources
     *
     * @param context
     */
    private static void moveFontsResFromAssets(Context context, String mPath) {

        List<TmeResource> fonts = Theme.getInstance().getFontResources();

        for (TmeResource ft : fonts) {
            if (ft.getType().equals("file")) {
                try {
                    // Unlike the other folders, fonts are read from assets and not drawables, and
                    // value is used as both the asset path and the output name; id is not used.
                    InputStream inputStream = context.getAssets().open(ft.getValue());
                    File file = new File(mPath + "/fonts", ft.getValue());
                    OutputStream outputStream = new FileOutputStream(file);
                    writeFile(inputStream, outputStream);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        moveJsonFromAssets(context, mPath + "/fonts", "font_resources.json");
    }

    /**
     * Writes file from Inputstream into OutputStream
     *
     * @param in
     * @param out
     * @throws IOException
     */
    private static void writeFile(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int len;
        // Stops on a read of 0 or less, not just -1. Both streams are closed whether or not the
        // copy completes.
        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Move JSON from assets to path
     *
     * @param context
     * @param path
     * @param jsonFile
     */
    private static void moveJsonFromAssets(Context context, String path, String jsonFile) {
        try {
            InputStream in = context.getAssets().open(jsonFile);
            // The file is always named resources.json, whatever the asset name, and an existing
            // one is overwritten.
            File file = new File(path + "/resources.json");
            OutputStream out = new FileOutputStream(file);
            writeFile(in, out);

        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * Creates directory if it doesn't exist
     *
     * @param fileDir
     * @param name
     */
    public static boolean createDirIfNotExists(String fileDir, String name) {
        boolean toReturn = true;
        File file;
        // A null name means fileDir itself is the directory to create.
        if (name == null) {
            file = new File(fileDir);
        } else {
            file = new File(fileDir, name);
        }
        // Returns true when the path already exists, whether it is a directory or a file; false
        // only when mkdirs fails.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                toReturn = false;
            }
        }

        return toReturn;
    }

    /**
     * Creates directory if it doesn't exist
     *
     * @param file
     */
    public static boolean createDirIfNotExists(File file) {
        boolean toReturn = true;
        if (!file.exists()) {
            if (!file.mkdirs()) {
                toReturn = false;
            }
        }

        return toReturn;
    }

    /**
     * Deletes a file or directory recursively
     *
     * @param fileOrDirectory
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                // Children are removed first, because File.delete fails on a directory that still
                // has contents.
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }
    }

    /**
     * Combines separate Json res file to one
     * @param jsonBase
     * @param resDirs
     */
    public static void combineJsonRes(String jsonBase, String[] resDirs) {

        JSONArray jsonArray = new JSONArray();

        String jsonFile = null;

        // Entries are appended in resDirs order: {"keys","icons"} with 3 and 2 entries gives a
        // 5-element array with the keys first.
        for (String resDir : resDirs) {
            try {
                jsonFile = jsonBase + "/" + resDir + "/resources.json";
                InputStream is = new FileInputStream(jsonFile);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String myJson = new String(buffer, "UTF-8");
                JSONArray j = new JSONArray(myJson);
                for(int i = 0; i<j.length(); i++){
                    jsonArray.put(j.get(i));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // jsonFile is set on the first line of the try, so this deletes the current folder's
            // file even when reading or parsing it failed.
            deleteRecursive(new File(jsonFile));
        }

        // Overwrites any existing resources.json at the theme root.
        File outputFile = new File(jsonBase + "/resources.json");
        try {
            Writer writer = new BufferedWriter(new FileWriter(outputFile));
            writer.write(jsonArray.toString());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves directories and files recursively
     *
     * @param srcDir
     * @param dstDir
     */
    public static void moveRecursive(String srcDir, String dstDir) {
        File src = new File(srcDir);
        if (src.exists()) {
            // Files are moved with renameTo, whose result is not checked. Directories are
            // recreated at the destination and recursed into, so the source folders are left
            // behind, emptied.
            for (File file : src.listFiles()) {
                if (file.isDirectory()) {
                    createDirIfNotExists(dstDir, file.getName());
                    moveRecursive(file.getAbsolutePath(), dstDir + "/" + file.getName());
                } else {
                    String path = dstDir + "/" + file.getName();
                    file.renameTo(new File(path));
                }
            }
        }
    }

    /**
     * Open play store for download
     */
    public static void openStore(String packageName, Context context) {
        try {
            // Tries the Play Store app first; if no activity handles that intent, it falls back to
            // the web page for the same package.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * Is the given package installed
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any exception, not just a missing package, is treated as not installed.
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get the application label for a package
     * @param context
     */
    public static String getNameForPackage(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            // An unknown package is logged, and null is returned.
            appInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (appInfo != null) ? packageManager.getApplicationLabel(appInfo).toString() : null;
    }

    /**
     * Copies resource from source to dest
     *
     * @param srcDir
     * @param dstDir
     */
    protected static void copy(String srcDir, String dstDir) {
        try {
            File src = new File(srcDir);
            // The source name is appended to dstDir, so copying folder "a" into "d" produces
            // "d/a/..."; recursion passes that path as the next dstDir.
            File dst = new File(dstDir, src.getName());

            if (src.isDirectory()) {

                String files[] = src.list();
                for (String file : files) {
                    String srcPath = (new File(src, file)).getPath();
                    String dstPath = dst.getPath();
                    copy(srcPath, dstPath);

                }
            } else {
                copyFile(src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies a file
     *
     * @param sourceFile
     * @param destFile
     * @throws IOException
     */
    protected static void copyFile(File sourceFile, File destFile) throws IOException {
        // Missing parent folders are created. FileOutputStream truncates an existing target, and
        // transferFrom then copies source.size() bytes from position 0.
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }



}

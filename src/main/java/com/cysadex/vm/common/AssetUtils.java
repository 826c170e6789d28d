package com.cysadex.vm.common;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Contains functionality common to Android asset files.
 * They are typically stored by path like so: file:///android_asset/[path]
 *
 */
public class AssetUtils
{
    private static final Logger sLog = new Logger("AssetUtils");

    /**
     * Method that gets the url of an html page intended to be loaded into
     * a webview. If there is a version for this locale, return that, otherwise
     * look for a generic language version, and if that is not found, return the
     * default version.
     *
     * @param fileNameBase : Name before .html
     * @param context : Caller context, need to access assets folder of resources.
     * @return The html page url to load into the web view.
     */
    public static String getFileUrl(String fileNameBase, Context context)
    {
        // Look for an html file for language and region ("en_GB")
        String lang = Locale.getDefault().toString();
        String path = "html-" + lang + "/" + fileNameBase + ".html";

        sLog.debug("Trying path: " + path);

        if (!doesFilePathExist(path, context))
        {
            // Look for a generic language version ("en")
            path = "html-" + lang.substring(0, 2) + "/" + fileNameBase + ".html";

            sLog.debug("Trying path: " + path);

            if (!doesFilePathExist(path, context))
            {
                path = "html/" + fileNameBase + ".html";

                sLog.debug("Path not found, set to default: " + path);
            }
        }

        // Magic string that files assets can be accessed by.
        final String assetPath = "file:///android_asset/";
        return assetPath + path;
    }

    /*
     * Test to see whether the supplied file path exists in the application's assets.
     */
    private static boolean doesFilePathExist(String relativePath, Context context)
    {
        boolean doesExist;
        InputStream inputStream;

        try
        {
            // Look for the file
            inputStream = context.getAssets().open(relativePath);
            // The stream is opened only to test for existence, so it is closed at once.
            inputStream.close();
            doesExist = true;
        }
        catch (IOException io)
        {
            doesExist = false;
        }

        return doesExist;
    }
}

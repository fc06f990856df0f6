/*
 * Keeps one process-wide list of allow and block URL patterns, parsed from a comma-separated
 * string, and checks URLs against it. parse turns each entry into a regex and installs the list
 * only when every entry is valid; otherwise it clears the list. rewriteUrlAndCheckAllowed
 * optionally rewrites a URL, then sanitizes it and lets the first matching pattern decide. The
 * static state is read and written only through synchronized accessors.
 */
package com.pelvaro.browser.policies;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.Log;
import com.pelvaro.browser.bookmark.WebAddress;
import com.pelvaro.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class UrlRestriction
{
    private static final String TAG = "UrlRestriction";

    static class PatternList
    {
        char allow;  // '+' means allow; '-' means block
        Pattern pattern;
    };

    private static String sBlockPage = null;
    /**
     * A null list means no restriction, so every URL is allowed.
     */
    private static List<PatternList> sPatternList = null;

    private static synchronized void setPatternList(List<PatternList> list)
    {
        sPatternList = list;
    }

    private static synchronized List<PatternList> getPatternList()
    {
        return sPatternList;
    }

    public static boolean parse(String patterns, Context ctx)
    {
        List<String> expresssions;
        boolean success = false;
        List<UrlRestriction.PatternList> newList = null;
        try
        {

            // No restriction: clears the pattern list and counts as success
            if (TextUtils.isEmpty(patterns))
                return true;

            // Replace * by .*
            patterns = patterns.replaceAll("\\*", ".*");
            expresssions = Arrays.asList(patterns.split(","));
            if (expresssions.isEmpty())
                return true;

            newList = new ArrayList<UrlRestriction.PatternList>();
            for (String s : expresssions)
            {
                // Set per entry, so success stays true only if the loop finishes without hitting
                // an invalid entry.
                success = true;
                // Make sure that whitelist/blacklist string starts with either + or -
                if (s.isEmpty() || (s.charAt(0) != '+' && s.charAt(0) != '-'))
                {
                    success = false;
                    Log.d(TAG, "Invalid expression: " + s);
                    break;
                }

                UrlRestriction.PatternList p = new UrlRestriction.PatternList();
                p.allow = s.charAt(0);
                p.pattern = Pattern.compile(s.substring(1) + ".*");
                newList.add(p);
            }
        }
        catch (PatternSyntaxException p)
        {
            success = false;
            Log.e(TAG, Log.getStackTraceString(p));
        }
        catch (NullPointerException np)
        {
            success = false;
            Log.e(TAG, Log.getStackTraceString(np));
        }
        finally
        {
            // This also runs on the early returns, where success is still false, so an empty or
            // invalid input clears the list instead of keeping the old one.
            setPatternList(success ? newList : null);
        }

        return success;
    }

    private static boolean isAllowed(String originalString)
    {

        if (TextUtils.isEmpty(originalString))
            return true;

        String tLastURL = WebAddress.sanitizeUrl(originalString);

        // The configured block page is always allowed, so it can itself be displayed.
        if (isBlockedPage(tLastURL))
            return true;

        List<PatternList> patternList = getPatternList();
        if (patternList == null)
            return true;

        boolean allow = true; // The url is allowed by default if no patterns match.
        // The first match wins, so entry order matters: with "-a,+ab" a URL starting with "ab" is
        // blocked.
        for (UrlRestriction.PatternList ml : patternList)
        {
            if (ml.pattern.matcher(tLastURL).matches())
            {
                allow = ml.allow == '+';
                Log.d(TAG, tLastURL + " " + allow);
                break;
            }
        }
        return allow;
    }

    public static Pair<String, Boolean> rewriteUrlAndCheckAllowed(String urlIn, boolean shouldRewriteUrl, Context ctx)
    {
        String result = shouldRewriteUrl ? Util.rewriteCtxmobilebrowserUrl(urlIn, ctx) : urlIn;
        return new Pair<>(result, isAllowed(result));
    }

    public static synchronized void setBlockPage(String url)
    {
        sBlockPage = url;
    }   

    public static synchronized boolean isBlockedPage(String url)
    {
        // This is an exact, case-insensitive comparison, and an unset or empty block page never
        // matches.
        return !TextUtils.isEmpty(sBlockPage) && sBlockPage.equalsIgnoreCase(url);
    }
}

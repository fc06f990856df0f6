/*
 * Reads and clears the stored "always open with" choices, kept in one XML file under the app's
 * files folder. getInstance keeps one parser per process, built from the application context.
 * getList streams the file with a pull parser and turns each item element into a
 * PreferredActivityItem. clearAll deletes the file, after which getList returns an empty set. Both
 * methods lock the same instance, so a read never overlaps a delete.
 */
package com.pelvaro.common.activitylauncher;

import android.content.ComponentName;
import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

/**
 * The "always open with" choices, kept in the app's files folder as
 * {@code <preferred-activities><item component="pkg/cls"><action name=".."/><category name=".."/></item>...}.
 */
public class PreferredActivityParser {
    static final String FILE_NAME = "preferred_activities.xml";
    private static final String TAG_ITEM = "item";
    private static final String TAG_ACTION = "action";
    private static final String TAG_CATEGORY = "category";
    private static final String ATTR_COMPONENT = "component";
    private static final String ATTR_NAME = "name";

    private static PreferredActivityParser sInstance;
    private final File mFile;

    private PreferredActivityParser(Context context) {
        mFile = new File(context.getFilesDir(), FILE_NAME);
    }

    public static synchronized PreferredActivityParser getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreferredActivityParser(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The stored choices; empty when there are none. */
    public synchronized HashSet<PreferredActivityItem> getList() throws XmlPullParserException, IOException {
        HashSet<PreferredActivityItem> items = new HashSet<>();
        if (!mFile.exists()) {
            return items;
        }
        try (InputStream in = new FileInputStream(mFile)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // filter and component belong to the item being read and are null outside an item, so
            // action and category tags outside one are ignored.
            CtxIntentFilter filter = null;
            ComponentName component = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (TAG_ITEM.equals(tag)) {
                        filter = new CtxIntentFilter();
                        // A missing component attribute becomes the text "null", which has no
                        // slash, so unflattenFromString gives null and the item is dropped at its
                        // end tag.
                        component = ComponentName.unflattenFromString(String.valueOf(parser.getAttributeValue(null, ATTR_COMPONENT)));
                    } else if (filter != null && TAG_ACTION.equals(tag)) {
                        filter.addAction(parser.getAttributeValue(null, ATTR_NAME));
                    } else if (filter != null && TAG_CATEGORY.equals(tag)) {
                        filter.addCategory(parser.getAttributeValue(null, ATTR_NAME));
                    }
                } else if (event == XmlPullParser.END_TAG && TAG_ITEM.equals(parser.getName())) {
                    // Only items with a parsable component are kept; the HashSet folds items that
                    // are equal by filter and component into one.
                    if (filter != null && component != null) {
                        items.add(new PreferredActivityItem(filter, component));
                    }
                    // Resetting here keeps a stray action or category after this item from landing
                    // in its filter.
                    filter = null;
                    component = null;
                }
            }
        }
        return items;
    }

    /** Forgets every choice. */
    public synchronized void clearAll() throws XmlPullParserException, IOException {
        // A missing file already means no choices, so only a failed delete of an existing file is
        // an error.
        if (mFile.exists() && !mFile.delete()) {
            throw new IOException("Could not delete " + mFile);
        }
    }
}

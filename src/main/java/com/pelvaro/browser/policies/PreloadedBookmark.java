package com.pelvaro.browser.policies;

import android.text.TextUtils;

import com.pelvaro.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns a comma-separated policy string of folder,label,url triples into a folder tree.
 */
public class PreloadedBookmark
{
    private final static String TAG = PreloadedBookmark.class.getName();

    private Graph    graph;
    private String mPreloadedbookmark;

    public PreloadedBookmark(String preloadedbookmark)
    {
        mPreloadedbookmark = preloadedbookmark;
    }

    static public class BookmarkDetails
    {
        String folder;
        String label;
        String url;

        public boolean isValid()
        {
            return TextUtils.isEmpty(url) ? false : true;
        }
    }

    public List<BookmarkDetails> parseBookmarks()
    {
        // Get preloaded bookmarks
        if (TextUtils.isEmpty(mPreloadedbookmark))
        {
            Log.d(TAG, "Empty preloaded bookmarks");
            return null;
        }

        // Get all tokens and trim them of quotes
        List<String> tokens = split(mPreloadedbookmark);

        if ((tokens.size() % 3) != 0)
        {
            Log.d(TAG, "Invalid preloaded boookmark " + mPreloadedbookmark);
            return null;
        }

        // Make a list of BookmarkDetails
        List<BookmarkDetails> bd = new ArrayList<BookmarkDetails>();
        int i = 0;

        while (i < tokens.size())
        {
            BookmarkDetails b = new BookmarkDetails();
            b.folder = tokens.get(i++);
            b.label = tokens.get(i++);
            b.url = tokens.get(i++);

            if (b.isValid())
                bd.add(b);
            else
            {
                Log.d(TAG, "Invalid preloaded boookmark: Url is empty" + mPreloadedbookmark);
                return null;
            }
        }
        return bd;
    }

    private List<String> split(String input)
    {
        // Splits only on commas followed by an even number of quotes, i.e. outside quoted text,
        // and eats a quote on either side of the comma. Example: "\"x,y\",L,u" gives "x,y", "L",
        // "u" once quotes are removed. Limit -1 keeps trailing empty tokens, so "a,b," yields
        // three tokens.
        List<String> values = Arrays.asList(input.split("\"?,(?=(?:(?:[^\"]*\"){2})*[^\"]*$)\"?", -1));
        // Trim the quotes
        List<String> newValues = new ArrayList<String>();
        for (String s : values)
        {
            // Removes every quote, including ones inside a value, then trims whitespace.
            String value = s.replaceAll("\"", "").trim();
            newValues.add(value);
        }
        return newValues;
    }

    /**
     * Replaces any previous graph; node 0 is the root. On failure the graph may already hold
     * earlier bookmarks.
     */
    public boolean insertPreloadedBookmark(List<BookmarkDetails> bd)
    {
        String[] folders;

        // Traverse the list of BookmarkDetails and add the bookmarks to in-memory graph
        // Create graph. Graph is adjacency list
        graph = new Graph();

        for (BookmarkDetails b : bd)
        {
            // No folder. Insert in the root
            if (TextUtils.isEmpty(b.folder))
            {
                Node n = new Node();
                n.setIndex(graph.getAndIncrementIndexCount());
                n.setFolderName("");
                n.setLabel(b.label);
                n.setUrl(b.url);
                graph.addNeighbor(0, n);
                continue;
            }
            // split drops trailing empties, so "a/" gives ["a"], but "/a" and "a//b" contain an
            // empty segment and fail below.
            folders = b.folder.split("/");

            // Trim quotes
            for (int i = 0; i < folders.length; i++)
            {
                String s = folders[i];
                // Strips at most one quote at each end.
                s = s.replaceAll("^\"|\"$", "");
                if(TextUtils.isEmpty(s))
                {
                    Log.d(TAG, "Folder name is empty: Invalid bookmark " + mPreloadedbookmark);
                    return false;
                }
                folders[i] = s;
            }
            findlongestMatchAndAdd(0, folders, 0, b);
        }

        // print graph
        print(graph);
        return true;
    }

    // find the longest match in the tree and add additional bookmarks, if any
    private void findlongestMatchAndAdd(int parentNode, String[] folders, int index, BookmarkDetails b)
    {
        // Example: with A/B already present, adding A/B/C matches A then B, then creates folder C
        // with the leaf under it.
        Node n = isNodePresent(parentNode, folders, index);

        // The node is already present in the tree
        if (n != null)
        {
            // Check till the end of the list if we can find the node
            findlongestMatchAndAdd(n.getIndex(), folders, index + 1, b);
        }
        // The node could not be found in the tree. That means we have exhausted the longest match
        // Add the rest of the items from the list as leaf nodes to the tree; create folders for
        // intermediate nodes.
        else
        {
            // If every segment matched, the loop does not run and the leaf goes under the last
            // matched folder.
            int parent = parentNode;
            for (int j = index; j < folders.length; j++)
            {
                n = new Node();
                n.setIndex(graph.getAndIncrementIndexCount());
                n.setFolderName(folders[j]);
                graph.addNeighbor(parent, n);
                parent = n.getIndex();
            }
            // Add label and url
            n = new Node();
            n.setIndex(graph.getAndIncrementIndexCount());
            // Leaves get an empty folder name; folder segments are never empty, so a leaf is never
            // matched as a folder.
            n.setFolderName("");
            n.setLabel(b.label);
            n.setUrl(b.url);

            graph.addNeighbor(parent, n);
        }
    }

    private void print(Graph graph)
    {
        for(int index=0; index<graph.getIndexCount(); index++)
        {
            LinkedList<Node> l = graph.getNeighbours(index);
            if(l != null)
            {
                Log.d(TAG, "Neighbours of " + index);
                for(Node n: l)
                {
                    Log.d(TAG, n.getFolderName() + " " + n.getIndex() + "\n");
                }
            }
            else
                Log.d(TAG, "No neighbours " + index);
        }
    }

    // Check if the node is a child of parentNode. index indicates the current position in the folders list;
    // parentNode indicates the node which represents the parent of folders[index]
    private Node isNodePresent(int parentNode, String[] folders, int index)
    {
        // Once all segments are consumed there is nothing to match, which ends the recursion.
        if(index < folders.length)
        {
            LinkedList<Node> l = graph.getNeighbours(parentNode);

            if (l != null)
            {
                for (Node n : l)
                {
                    // The first child with an exact, case-sensitive name match wins.
                    if (folders[index].equals(n.getFolderName()))
                    {
                        return n;
                    }
                }
            }
            return null;
        }
        return null;
    }

    public Graph getGraph()
    {
        return graph;
    }
}

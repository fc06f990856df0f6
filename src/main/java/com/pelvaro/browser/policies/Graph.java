package com.pelvaro.browser.policies;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The preloaded bookmarks as an adjacency list: row 0 is the root, and each node's index is the
 * row of its children. Indexes are handed out from 1.
 */
public class Graph
{
    private final HashMap<Integer, LinkedList<Node>> mNeighbours = new HashMap<>();
    private int mIndexCount = 1;

    public Graph()
    {
    }

    public synchronized int getAndIncrementIndexCount()
    {
        return mIndexCount++;
    }

    public synchronized int getIndexCount()
    {
        return mIndexCount;
    }

    public synchronized void addNeighbor(int parent, Node node)
    {
        LinkedList<Node> list = mNeighbours.get(parent);
        if (list == null)
        {
            list = new LinkedList<>();
            mNeighbours.put(parent, list);
        }
        list.add(node);
    }

    /** The children of the row, in the order added; null when it has none. */
    public synchronized LinkedList<Node> getNeighbours(int index)
    {
        return mNeighbours.get(index);
    }
}

package com.pelvaro.browser.policies;

/**
 * A preloaded bookmark or folder in the bookmark graph: a folder has a folder name, a bookmark a
 * label and a URL.
 */
public class Node
{
    private int Index;
    private String FolderName;
    private String Label;
    private String Url;

    public Node()
    {
    }

    public int getIndex()
    {
        return Index;
    }

    public void setIndex(int index)
    {
        Index = index;
    }

    public String getFolderName()
    {
        return FolderName;
    }

    public void setFolderName(String folderName)
    {
        FolderName = folderName;
    }

    public String getLabel()
    {
        return Label;
    }

    public void setLabel(String label)
    {
        Label = label;
    }

    public String getUrl()
    {
        return Url;
    }

    public void setUrl(String url)
    {
        Url = url;
    }
}

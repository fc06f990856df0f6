package com.pelvaro.browser.settings;

/**
 * A bookmark (or the home page) in exported settings: title, URL and the favicon as Base64.
 */
public class BookmarkPreferenceMapper {
    private String Title;
    private String Url;
    private String FavIcon;

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getFavIcon() {
        return FavIcon;
    }

    public void setFavIcon(String favIcon) {
        FavIcon = favIcon;
    }
}

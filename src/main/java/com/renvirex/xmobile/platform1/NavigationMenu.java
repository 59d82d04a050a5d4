/*
 * Pairs two parallel arrays into Item objects on demand. getSize counts urls only, so titles must
 * be at least as long, and getItemAtIndex(1) reads element 0.
 */
package com.renvirex.xmobile.platform1;

/**
 * The navigation menu's entries, addressed from 1 to getSize().
 */
public class NavigationMenu {

    private String[] titles;
    private String[] urls;

    NavigationMenu(String[] titles, String[] urls) {
        this.titles = titles;
        this.urls = urls;
    }

    public int getSize() {
        return urls.length;
    }

    public Item getItemAtIndex(int index) {
        // Index 0, or any index above getSize(), throws ArrayIndexOutOfBoundsException.
        return new Item(titles[index - 1], urls[index - 1]);
    }

    public static class Item {

        private String title;
        private String url;

        Item(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}

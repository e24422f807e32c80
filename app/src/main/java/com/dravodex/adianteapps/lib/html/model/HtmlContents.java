/*
 * Holds one HTML payload with the data version it came with; version 0 with an empty string is the
 * empty state that hasDataDownloaded treats as nothing downloaded.
 */
package com.dravodex.adianteapps.lib.html.model;

public class HtmlContents {
    private int dataVersion;
    private String contents;

    public HtmlContents(int dataVersion, String contents) {
        this.dataVersion = dataVersion;
        this.contents = contents;
    }

    public HtmlContents() {
        this.dataVersion = 0;
        this.contents = "";
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}

// Stand-in for the book-recognition SDK's page audio.
package com.visiontalk.vtbrsdk.audio.base;

public class PageAudio {
    private final String url;

    public PageAudio(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

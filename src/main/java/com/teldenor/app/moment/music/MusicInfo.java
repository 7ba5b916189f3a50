/*
 * Holds one song's name, singer and int resId, each set once by the constructor, since the class
 * offers only getters.
 */
package com.teldenor.app.moment.music;

public class MusicInfo {
    private String name;
    private String singer;
    private int resId;

    public MusicInfo(String name, String singer, int resId) {
        this.name = name;
        this.singer = singer;
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public String getSinger() {
        return singer;
    }

    public int getResId() {
        return resId;
    }
}

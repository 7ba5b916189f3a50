/*
 * Holds the resource ids that make up one scene: banner and background images, a title string, a
 * music track, a layout and an rgb table. All of them are fixed at construction and read through
 * getters. Because it is Serializable, it can travel as an Intent or Bundle extra.
 */
package com.teldenor.app.moment.scene;

import java.io.Serializable;

public class SceneInfo implements Serializable {
    private int resFlag = 0;
    private int bannerImgId = 0;
    private int bgImgId = 0;
    private int titleStrId = 0;
    private int musicId = 0;
    /**
     * Kept as the array passed in; getRgb returns that same array.
     */
    private int[][] rgb = null;
    private int layoutId = 0;

    public SceneInfo(int bannerImgId, int bgImgId, int titleStrId, int musicId, int[][] rgb, int layoutId) {
        // Every instance built by this constructor, the only one, has resFlag 1.
        this.resFlag = 1;
        this.bannerImgId = bannerImgId;
        this.bgImgId = bgImgId;
        this.titleStrId = titleStrId;
        this.musicId = musicId;
        this.rgb = rgb;
        this.layoutId = layoutId;
    }

    public int getResFlag() {
        return this.resFlag;
    }

    public int getBannerImgId() {
        return this.bannerImgId;
    }

    public int getBgImgId() {
        return this.bgImgId;
    }

    public int getTitleStrId() {
        return this.titleStrId;
    }

    public int getMusicId() {
        return this.musicId;
    }

    public int[][] getRgb() {
        return this.rgb;
    }

    public int getLayoutId() {
        return this.layoutId;
    }
}

package com.lemon.qmoji.puppet.task;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * One sprite to set (QmojiRenderer.setSpine) or sticker to render (loadSticker). Two tasks with
 * the same fields are equal, so a sticker queued twice while paused is kept once.
 */
public final class StickerTask {

    /**
     * Skeleton folders are basePath + "/skeletons/" + skeletonGender + "/" + path.
     */
    private static final String SKELETONS = "/skeletons/";

    private String[] spinePaths;
    private String gender;
    private String bodilyForm;
    private String skinName;
    /**
     * loadSticker only: the snapshot's size and file.
     */
    private int stickerWidth;
    private int stickerHeight;
    private String savePath;

    public String[] getSpinePaths() {
        return spinePaths;
    }

    public void setSpinePaths(String[] spinePaths) {
        this.spinePaths = spinePaths;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBodilyForm() {
        return bodilyForm;
    }

    public void setBodilyForm(String bodilyForm) {
        this.bodilyForm = bodilyForm;
    }

    public String getSkinName() {
        return skinName;
    }

    public void setSkinName(String skinName) {
        this.skinName = skinName;
    }

    public int getStickerWidth() {
        return stickerWidth;
    }

    public void setStickerWidth(int stickerWidth) {
        this.stickerWidth = stickerWidth;
    }

    public int getStickerHeight() {
        return stickerHeight;
    }

    public void setStickerHeight(int stickerHeight) {
        this.stickerHeight = stickerHeight;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * At least one path, and none empty: a shared pack without a folder is listed as "" by
     * StickerInfo.getSpinePathList.
     */
    public boolean isSpinePathValid() {
        if (spinePaths == null || spinePaths.length == 0) {
            return false;
        }
        for (String path : spinePaths) {
            if (TextUtils.isEmpty(path)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The gender folder of the last skeleton path ("female" for ".../skeletons/female/..."), or
     * the task's gender when no path lies under a skeletons folder (sticker packs).
     */
    public String getSkeletonGender() {
        if (spinePaths != null) {
            for (int i = spinePaths.length - 1; i >= 0; i--) {
                String path = spinePaths[i];
                int start = path == null ? -1 : path.indexOf(SKELETONS);
                if (start >= 0) {
                    start += SKELETONS.length();
                    int end = path.indexOf('/', start);
                    return end < 0 ? path.substring(start) : path.substring(start, end);
                }
            }
        }
        return gender;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StickerTask)) {
            return false;
        }
        StickerTask task = (StickerTask) o;
        return stickerWidth == task.stickerWidth
                && stickerHeight == task.stickerHeight
                && Arrays.equals(spinePaths, task.spinePaths)
                && TextUtils.equals(gender, task.gender)
                && TextUtils.equals(bodilyForm, task.bodilyForm)
                && TextUtils.equals(skinName, task.skinName)
                && TextUtils.equals(savePath, task.savePath);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{Arrays.hashCode(spinePaths), gender, bodilyForm, skinName,
                stickerWidth, stickerHeight, savePath});
    }
}

package com.lemon.qmoji.puppet.task;

/**
 * One GIF export queued by QmojiRenderer.saveGif: the sprite to set first and the file to write.
 */
public final class GifTask {

    private int width;
    private int height;
    private int frameRate;
    /**
     * Passed to the engine as given; callers use 0xAARRGGBB values such as 0xFFFFFFFFL.
     */
    private long backgroundColor;
    private String outputPath;
    /**
     * Null when the caller gave no paths.
     */
    private String[] spinePaths;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public long getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(long backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String[] getSpinePaths() {
        return spinePaths;
    }

    public void setSpinePaths(String[] spinePaths) {
        this.spinePaths = spinePaths;
    }
}

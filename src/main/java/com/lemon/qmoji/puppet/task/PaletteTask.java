package com.lemon.qmoji.puppet.task;

/**
 * One palette change queued by QmojiRenderer.setPalette. The arrays are null when the caller's
 * lists were null or empty.
 */
public final class PaletteTask {

    private String[] primaryColors;
    private String[] secondaryColors;
    private String paletteKey;

    public String[] getPrimaryColors() {
        return primaryColors;
    }

    public void setPrimaryColors(String[] primaryColors) {
        this.primaryColors = primaryColors;
    }

    public String[] getSecondaryColors() {
        return secondaryColors;
    }

    public void setSecondaryColors(String[] secondaryColors) {
        this.secondaryColors = secondaryColors;
    }

    public String getPaletteKey() {
        return paletteKey;
    }

    public void setPaletteKey(String paletteKey) {
        this.paletteKey = paletteKey;
    }
}

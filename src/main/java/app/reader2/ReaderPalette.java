/*
 * Holds twelve int values, one per named part of the reader UI, compared and hashed by value.
 * equals, hashCode and toString each walk the fields in constructor order, so adding or reordering
 * a field means updating all three together with the constructor.
 */
package app.reader2;

import common.AuthorityUtils;

public final class ReaderPalette {
    public final int backIcon;
    public final int bottomText;
    public final int canvas;
    public final int chrome;
    public final int chromeIcon;
    public final int control;
    public final int controlIcon;
    public final int navigation;
    public final int separator;
    public final int settingsActive;
    public final int settingsSecondary;
    public final int settingsText;

    /**
     * Parameters run canvas, chrome, settingsText, settingsSecondary, chromeIcon, backIcon,
     * bottomText, separator, control, controlIcon, settingsActive, navigation, which is not the
     * field declaration order. All are int, so a misplaced argument compiles and only shows up as
     * a wrong value.
     */
    public ReaderPalette(int canvas, int chrome, int settingsText, int settingsSecondary, int chromeIcon, int backIcon, int bottomText, int separator, int control, int controlIcon, int settingsActive, int navigation) {
        this.canvas = canvas;
        this.chrome = chrome;
        this.settingsText = settingsText;
        this.settingsSecondary = settingsSecondary;
        this.chromeIcon = chromeIcon;
        this.backIcon = backIcon;
        this.bottomText = bottomText;
        this.separator = separator;
        this.control = control;
        this.controlIcon = controlIcon;
        this.settingsActive = settingsActive;
        this.navigation = navigation;
    }

    /**
     * Two palettes are equal only when all twelve values match. The same instance short-circuits
     * to true, and any non-ReaderPalette, including null, gives false.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReaderPalette)) {
            return false;
        }
        ReaderPalette readerPalette = (ReaderPalette) other;
        return this.canvas == readerPalette.canvas && this.chrome == readerPalette.chrome && this.settingsText == readerPalette.settingsText && this.settingsSecondary == readerPalette.settingsSecondary && this.chromeIcon == readerPalette.chromeIcon && this.backIcon == readerPalette.backIcon && this.bottomText == readerPalette.bottomText && this.separator == readerPalette.separator && this.control == readerPalette.control && this.controlIcon == readerPalette.controlIcon && this.settingsActive == readerPalette.settingsActive && this.navigation == readerPalette.navigation;
    }

    /**
     * Built inside out: canvas times 31 seeds combineHash, which folds in chrome and then each
     * later field in constructor order through settingsActive. Navigation's hash is added last,
     * and any field used in equals must stay in this chain.
     */
    public int hashCode() {
        return Integer.hashCode(this.navigation) + AuthorityUtils.combineHash(this.settingsActive, AuthorityUtils.combineHash(this.controlIcon, AuthorityUtils.combineHash(this.control, AuthorityUtils.combineHash(this.separator, AuthorityUtils.combineHash(this.bottomText, AuthorityUtils.combineHash(this.backIcon, AuthorityUtils.combineHash(this.chromeIcon, AuthorityUtils.combineHash(this.settingsSecondary, AuthorityUtils.combineHash(this.settingsText, AuthorityUtils.combineHash(this.chrome, Integer.hashCode(this.canvas) * 31, 31), 31), 31), 31), 31), 31), 31), 31), 31), 31);
    }

    /**
     * Lists every field as name=value in constructor order inside ReaderPalette(...), starting
     * with canvas and ending with navigation.
     */
    public String toString() {
        int canvas = this.canvas;
        int chrome = this.chrome;
        int settingsText = this.settingsText;
        int settingsSecondary = this.settingsSecondary;
        int chromeIcon = this.chromeIcon;
        int backIcon = this.backIcon;
        int bottomText = this.bottomText;
        int separator = this.separator;
        int control = this.control;
        int controlIcon = this.controlIcon;
        int settingsActive = this.settingsActive;
        int navigation = this.navigation;
        StringBuilder sb = new StringBuilder("ReaderPalette(canvas=");
        sb.append(canvas);
        sb.append(", chrome=");
        sb.append(chrome);
        sb.append(", settingsText=");
        sb.append(settingsText);
        sb.append(", settingsSecondary=");
        sb.append(settingsSecondary);
        sb.append(", chromeIcon=");
        sb.append(chromeIcon);
        sb.append(", backIcon=");
        sb.append(backIcon);
        sb.append(", bottomText=");
        sb.append(bottomText);
        sb.append(", separator=");
        sb.append(separator);
        sb.append(", control=");
        sb.append(control);
        sb.append(", controlIcon=");
        sb.append(controlIcon);
        sb.append(", settingsActive=");
        sb.append(settingsActive);
        sb.append(", navigation=");
        sb.append(navigation);
        sb.append(")");
        return sb.toString();
    }
}

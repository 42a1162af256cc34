/*
 * Holds three per-module display flags, read from the config asset through Module.forum, each with
 * a getter returning its field.
 */
package com.wellaren.data;

/** Display settings of a forum module. */
public class Forum {
    public boolean IsViewImageOnTouch;
    public boolean IsTextRTL;
    public boolean IsOpenLinkExtBrowser;

    public boolean getIsViewImageOnTouch() {
        return IsViewImageOnTouch;
    }

    public boolean getIsTextRTL() {
        return IsTextRTL;
    }

    public boolean getIsOpenLinkExtBrowser() {
        return IsOpenLinkExtBrowser;
    }
}

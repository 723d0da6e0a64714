/*
 * Recognizes which app owns the current text field by comparing the EditorInfo package name
 * against a fixed list of package names. Each constant holds one package name. matches does the
 * equality test, and matchesAny loops over a chosen set of constants. isChromeBrowser and
 * isKnownApp group constants into fixed sets built on matchesAny.
 */
package com.taltero.mobile.core.service;

import android.view.inputmethod.EditorInfo;

import java.util.Objects;

/**
 * Known target applications, identified by the package name of the editor.
 */
public enum EditorTargetApp {
    GoogleSearch("com.google.android.googlequicksearchbox"),
    GoogleChrome("com.android.chrome"),
    ChromeBeta("com.chrome.beta"),
    ChromeDev("com.chrome.dev"),
    ChromeCanary("com.chrome.canary"),
    GoogleKeep("com.google.android.keep"),
    Twitter("com.twitter.android"),
    Gmail("com.google.android.gm"),
    GoogleCalendar("com.google.android.calendar"),
    Excel("com.microsoft.office.excel"),

    AndroidBrowser("com.android.browser"),
    AndroidMail("com.android.email"),
    SO_01K_Clock("com.sonyericsson.organizer");

    private final String packageName;

    EditorTargetApp(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns true on the first constant that matches. It returns false for a null editor or when
     * no constants are passed.
     */
    public static boolean matchesAny(EditorInfo editorInfo, EditorTargetApp... apps) {
        if (editorInfo == null) return false;
        // Compare with the package name
        for (EditorTargetApp knownEditorTarget : apps) {
            if (knownEditorTarget.matches(editorInfo)) return true;
        }
        return false;
    }

    /**
     * Counts the four Chrome channels plus Twitter, GoogleKeep, Gmail, GoogleCalendar and Excel;
     * GoogleSearch, AndroidBrowser, AndroidMail and SO_01K_Clock are not counted.
     */
    public static boolean isKnownApp(EditorInfo editor) {
        return isChromeBrowser(editor) ||
                matchesAny(editor, Twitter, GoogleKeep, Gmail, GoogleCalendar, Excel);
    }

    public static boolean isChromeBrowser(EditorInfo editor) {
        return matchesAny(editor, GoogleChrome, ChromeBeta, ChromeDev, ChromeCanary);
    }

    public boolean matches(EditorInfo editor) {
        if (editor == null) return false;
        // Objects.equals lets a null editor package name simply fail to match instead of throwing.
        return Objects.equals(this.packageName, editor.packageName);
    }
}

package com.taltero.mobile.core.keyboard;

/**
 * Emoji that Android draws only from a platform level on: emojiLists[i] needs sdkLevels[i].
 */
public final class EmojiSdkTable {
    private EmojiSdkTable() {
    }

    public static final int[] sdkLevels = {28, 30, 33, 34};

    public static final String[][] emojiLists = {
            {"\uD83E\uDD70"},
            {"\uD83E\uDD72"},
            {"\uD83E\uDEE0"},
            {"\uD83E\uDEE8"},
    };
}

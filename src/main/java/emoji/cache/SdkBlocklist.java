/*
 * Holds, for each SDK level in EmojiSdkTable, the set of emoji listed for that level. It rejects
 * an emoji when it is listed for a level above the running device's SDK.
 */
package emoji.cache;

import android.os.Build;

import com.taltero.mobile.core.keyboard.EmojiSdkTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SdkBlocklist {
    private final List<Set<String>> blocklists;

    public SdkBlocklist() {
        blocklists = new ArrayList<>();
        // Index i of emojiLists must belong to index i of sdkLevels. The sets are built once per
        // instance, so each later lookup is a hash check.
        for (int i = 0; i < EmojiSdkTable.sdkLevels.length; i++) {
            Set<String> level = new HashSet<>();
            level.addAll(Arrays.asList(EmojiSdkTable.emojiLists[i]));
            blocklists.add(level);
        }
    }

    // An emoji listed for an SDK level above the device's is not allowed
    public boolean isAllowed(String input) {
        for (int i = 0; i < EmojiSdkTable.sdkLevels.length; i++) {
            // Example: on SDK 26, a level of 28 is checked, and an emoji listed there returns
            // false, while a level of 26 is skipped. An emoji absent from all lists returns true.
            if (Build.VERSION.SDK_INT < EmojiSdkTable.sdkLevels[i]) {
                if (blocklists.get(i).contains(input)) {
                    return false;
                }
            }
        }
        
        return true;
    }
}

/*
 * Holds one dictionary record and renders it as a tab-separated line of uuid, "group N", title,
 * url and version. The constructor replaces tabs in the three text fields with spaces so those
 * fields cannot add columns. The uuid is stored as given and is checked only through hasValidUuid,
 * which expects the 32 lowercase hex digits that newUuid produces.
 */
package dictionary.update;

import java.util.UUID;
import java.util.regex.Pattern;

public final class DictionaryRecord
{
    private final String uuid;
    private final int groupId;
    private final String title;
    private final String url;
    private final String version;
    
    public static boolean isValidUuid (String id)
    {
        String regex = "^[0-9a-f]{32}$";
        return Pattern.compile (regex).matcher (id).matches ();
    }
    
    public static String newUuid ()
    {
        // A random UUID with its hyphens removed is 32 lowercase hex digits, so it passes
        // isValidUuid.
        return UUID.randomUUID ().toString ().replaceAll ("-", "");
    }

    public DictionaryRecord (String uuid, int groupId, String title,
            String url, String version)
    {
        this.uuid = uuid;
        this.groupId = groupId;
        // The parameters are reassigned before the fields are set, so the fields hold the tab-free
        // values.
        title   = title.replaceAll   ("\t", " ");
        url     = url.replaceAll     ("\t", " ");
        version = version.replaceAll ("\t", " ");
        this.title   = title;
        this.url     = url;
        this.version = version;
    }

    /**
     * TAB区切りの記録行を返します
     * 各項目のTAB文字はコンストラクタでスペースに置き換え済みです
     */
    public String toRecordLine ()
    {
        return uuid     + "\t"
             + "group " + groupId + "\t"
             + title    + "\t"
             + url      + "\t"
             + version;
    }

    /**
     * この記録のUUIDが所定の形式かを返します
     * 正規表現 ^[0-9a-f]{32}$ にマッチすること
     */
    public boolean hasValidUuid ()
    {
        return isValidUuid (uuid);
    }
    
    /** 16進数32桁の記録ID */
    public String getUuid ()
    {
        return uuid;
    }
    
}

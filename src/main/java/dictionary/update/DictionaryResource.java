/*
 * A remote resource given by a path and an MD5 hex hash, with a tag that the two-argument
 * constructor sets to an empty string. isValidMd5 checks the hash held by the parent class against
 * 32 lowercase hex digits.
 */
package dictionary.update;

import java.util.regex.Pattern;

import app.net.RemoteResource;

public final class DictionaryResource extends RemoteResource
{
    private final String tag;
    
    public DictionaryResource (String path, String md5hex)
    {
        super (path, md5hex);
        tag = "";
    }

    public DictionaryResource (String path, String md5hex, String tag)
    {
        super (path, md5hex);
        this.tag = tag;
    }

    /**
     * ハッシュの書式を条件にします
     * 次の正規表現に一致すること:
     * ^[0-9a-f]{32}$
     */
    public boolean isValidMd5 ()
    {
        String regex = "^[0-9a-f]{32}$";
        return Pattern.compile (regex).matcher (getHash ()).matches ();
    }
    
    public final String getTag ()
    {
        return tag;
    }

}

/*
 * Downloads a dictionary file through the SyncClient and checks it against the expected size and
 * SHA-1 digest in a code. execute skips the download when the target path already exists or the
 * code is malformed, and maps the client's status to its own result numbers. After a successful
 * download it checks the target path. When the client's last status code is 2, it checks a path
 * taken from the response body instead and deletes that file afterwards. Progress counts come from
 * the client's byte counters.
 */
package dictionary.update;

import java.io.File;

public final class UpdateChecker extends DownloadProgress
{
    private DictionaryFileInfo info2;

    public UpdateChecker (SyncClient source, String path, String code)
    {
        // The total starts at -1, so getPercent reports 0 until a client supplies counts.
        super (source, path, (long)-1, 0L);
        int minSize  = source.getGroupId ();
        int maxSize  = source.getDataType ();
        info2 = new DictionaryFileInfo (path, code, minSize, maxSize);
    }

    @Override
    public int execute ()
    {
        if (info2.fileExists ()) {
            return 2;
        }
        if (! info2.hasValidCode ()) {
            return 2;
        }
        int clientStatus = source.download (this);
        // API states 3 and 4 take priority over the client status, and both give result 1.
        int apiError = getState ();
        if (apiError == 3 || apiError == 4) {
            return 1;
        }
        // Client statuses are translated one by one; 12 and 13 both give 5, and any status not
        // listed gives 13.
        if (clientStatus != 1) {
            switch (clientStatus) {
            case 2 :
                return 3;
            case 3 :
                return 4;
            case 5 :
                return 6;
            case 6 :
                return 8;
            case 7 :
                return 9;
            case 8 :
                return 7;
            case 10 :
                return 11;
            case 18 :
                return 12;
            case 21 :
                return 14;
            case 23 :
                return 15;
            case 12 :
            case 13 : {
                return 5;
            }
            default:
                return 13;
            }
        }
        String path = info2.getPath ();
        int lastStatusCode = info.getLastStatusCode ();
        if (lastStatusCode == 2) {
            path = info.getLastResponseBody ();
        }
        // Stays 11 unless both the size and the digest match, in which case the result is 0.
        int result = 11;
        if (info2.matchesSize (path)) {
            if (info2.matchesFile (path)) {
                result = 0;
            }
        }
        if (lastStatusCode == 2) {
            (new File(path)).delete();
        }
        return result;
    }

    @Override
    public long getDone ()
    {
        // Done reads the client's sent-byte count and total reads its received-byte count; without
        // a client the constructor defaults apply.
        return (info != null)
                ? info.getBytesSent ()
                : defaultDone;
    }

    @Override
    public long getTotal ()
    {
        return (info != null)
                ? info.getBytesReceived ()
                : defaultTotal;
    }

    public String getCode ()
    {
        return info2.getCode ();
    }
}

package stubs.dicprovider;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.taltero.mobile.core.dldic.DicParcelable;
import com.taltero.mobile.core.dldic.IDicProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for an add-on dictionary app (not a real one): a service answering IDicProvider that
 * hands out the dictionary file and the details zip it was given, written in the parcel order
 * DicParcelable reads (id, version, title, description, state, index, body).
 */
public class DicProviderService extends Service {
    private static File dictionaryFile;
    private static File detailsZip;

    /** The files this provider serves: the dictionary (index part) and its details zip (body). */
    public static void serve(File dictionary, File details) {
        dictionaryFile = dictionary;
        detailsZip = details;
    }

    private final IDicProvider.Stub binder = new IDicProvider.Stub() {
        @Override
        public void getDictionaryData(Bundle bundle) {
            byte[] index = read(dictionaryFile);
            byte[] body = read(detailsZip);
            Parcel p = Parcel.obtain();
            p.writeInt(1);
            p.writeInt(1);
            p.writeString(dictionaryFile.getName());
            p.writeString("");
            p.writeInt(0);
            p.writeInt(index.length);
            p.writeByteArray(index);
            p.writeInt(body.length);
            p.writeByteArray(body);
            p.setDataPosition(0);
            bundle.putParcelable("dldic", DicParcelable.CREATOR.createFromParcel(p));
            p.recycle();
        }
    };

    private static byte[] read(File file) {
        try {
            return file == null ? new byte[0] : Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

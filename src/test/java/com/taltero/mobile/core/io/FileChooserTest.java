package com.taltero.mobile.core.io;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.welralin.atokmobile2.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The in-app file chooser in save mode offers the given name and returns the typed one in its folder. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    @Test
    public void saveModeReturnsTheTypedNameInItsFolder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooser.class)
                .putExtra("action", false)
                .putExtra("filter", new String[] {"(*.atpcf)"})
                .putExtra("file_name", "atok_settings.atpcf")
                .setData(Uri.fromFile(dir));
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
        EditText name = chooser.findViewById(R.id.FileName);
        assertEquals("atok_settings.atpcf", name.getText().toString());
        name.setText("mine.atpcf");

        chooser.findViewById(R.id.PositiveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(Uri.fromFile(new File(dir, "mine.atpcf")), shadowOf(chooser).getResultIntent().getData());
    }
}

/*
 * Dialog-style activity started with a string array extra "atpcf" listing file names. It shows the
 * import directory and those names; tapping a name points fileUri and filePath at that file in the
 * directory, runs importFile, and shows the result dialog. Every dialog button or cancel, the
 * Cancel button, and any touch outside the window end the activity.
 */
package com.taltero.mobile.core.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welralin.atokmobile2.pv.service.R;

import java.io.File;

public final class AutoImportSettingsActivity extends AbsPortSettingsActivity {
    /**
     * Names from the intent extra, in the same order as the list rows, so a row position indexes
     * this array directly.
     */
    String[] fileNames;

    /**
     * 外部をタッチしたらダイアログを消す
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // タッチ時の座標がダイアログの Rect 外なら
        Rect dialogRect = new Rect();
        // The hit rect is in window coordinates, the same space as the event's x and y.
        getWindow().getDecorView().getHitRect(dialogRect);
        if (!dialogRect.contains((int) event.getX(), (int) event.getY())) {
            // The event is still dispatched after finish is called.
            finish();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 取り込むファイル名が通知されているかチェックする
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A missing extras bundle or key ends the activity before the layout is set; the return
        // keeps the code below from using a null array.
        fileNames = bundle != null ? (String[]) bundle.getStringArray("atpcf") : null;
        if(fileNames == null){
            finish();
            return;
        }

        setContentView(R.layout.dlg_setting_auto_import);
        TextView textView = (TextView) findViewById(R.id.ImportFileDir);
        textView.setText(porter.getImportFileDir());

        ArrayAdapter<String> array_adapter = new ArrayAdapter<>(this, R.layout.dlg_setting_auto_import_list);
        for (String fileName : fileNames) {
            array_adapter.add(fileName);
        }

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(array_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
                // The directory and name are joined without a separator, so the directory string
                // must end with one; "/a/" plus "x.dat" gives "/a/x.dat".
                String portFileName = AutoImportSettingsActivity.this.porter.getImportFileDir() + fileNames[position];
                File portingFile = new File(portFileName);
                AutoImportSettingsActivity.this.filePath = portingFile.getPath();
                // Both fields must be set before importFile, which reads fileUri, and before
                // showDialog, whose builder returns nothing of its own while fileUri is null.
                AutoImportSettingsActivity.this.fileUri = Uri.fromFile(portingFile);

                final int dialogId = AutoImportSettingsActivity.this.importFile();
                AutoImportSettingsActivity.this.showDialog(dialogId);
            }
        });

        Button cancel = (Button) findViewById(R.id.dlgButton);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both listeners call finish, so closing or cancelling any result dialog also closes this
        // activity.
        return super.createPortDialog(id,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            }
        );
    }
}

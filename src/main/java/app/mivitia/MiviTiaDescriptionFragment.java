/*
 * Shows a description screen by inflating the mivitia_description_fragment layout, and keeps no
 * fields of its own.
 */
package app.mivitia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welralin.atokmobile2.pv.service.R;

public class MiviTiaDescriptionFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int res = R.layout.mivitia_description_fragment;
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(res, container, false);
    }
}

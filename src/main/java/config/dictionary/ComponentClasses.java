/*
 * Gathers fixed class references for the sentence provider, the control panel and the input method
 * service. enableInputMethod only sets the sync-initialized flag to true through PassportUtils for
 * the given context.
 */
package config.dictionary;

import android.content.Context;

import app.passport.PassportUtils;

import com.welralin.atokmobile2.pv.fixedform.SentenceProvider;
import com.welralin.atokmobile2.pv.service.AtokControlPanel;
import com.welralin.atokmobile2.pv.service.AtokInputMethodService;

public abstract class ComponentClasses {

    public static final String SENTENCE_PROVIDER_NAME = SentenceProvider.class.getName();

    public static final Class CONTROL_PANEL_CLASS = AtokControlPanel.class;

    public static final Class INPUT_METHOD_SERVICE_CLASS = AtokInputMethodService.class;

    public static void enableInputMethod(final Context context) {
        PassportUtils.setSyncInitialized(context, true);
    }

}

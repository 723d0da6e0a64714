/*
 * A concrete sentence provider that keeps all of BaseSentenceProvider's behavior unchanged.
 */
package com.welralin.atokmobile2.pv.fixedform;

import com.taltero.mobile.core.fixedform.BaseSentenceProvider;

public final class SentenceProvider extends BaseSentenceProvider {

}

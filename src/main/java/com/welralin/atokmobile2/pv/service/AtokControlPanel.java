/*
 * A concrete control panel that keeps all of BaseAtokControlPanel's behavior unchanged.
 */
package com.welralin.atokmobile2.pv.service;

import com.taltero.mobile.core.service.BaseAtokControlPanel;

public final class AtokControlPanel extends BaseAtokControlPanel {

}

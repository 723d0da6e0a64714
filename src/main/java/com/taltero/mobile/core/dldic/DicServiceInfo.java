package com.taltero.mobile.core.dldic;

/**
 * One installed dictionary service. Its dictionary is named by the service class name, the key
 * under which DicInfoLoader reports results and the selection slots store it.
 */
public final class DicServiceInfo {

    public final String packageName;
    public final String serviceName;
    public final String dictName;
    public final String label;

    public DicServiceInfo(final String packageName, final String serviceName, final String label) {
        this.packageName = packageName;
        this.serviceName = serviceName;
        this.dictName = serviceName;
        this.label = label;
    }
}

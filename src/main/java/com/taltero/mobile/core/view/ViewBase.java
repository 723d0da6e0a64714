package com.taltero.mobile.core.view;

//基底クラス

public abstract class ViewBase {


}

package com.velnenor.androidapp.walkmate.view.widget.classic;

import com.velnenor.androidapp.walkmate.view.widget.BaseWidgetProvider;

/**
 * The WaterWidgetProvider extends BaseWidgetProvider for the Drink Water widget case. The
 * component is enabled or disabled by ApplicationData.enableDisableWaterWidget (enabled with a
 * Vivo SIM) and its views are built by WidgetUtils.updateAllWaterWidgets, which the refresh
 * broadcast sent by the base class triggers.
 */
public class WaterWidgetProvider extends BaseWidgetProvider {

    public WaterWidgetProvider() {
        super();
    }
}

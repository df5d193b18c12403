package com.velnenor.androidapp.walkmate.liveware.widget;

import com.sonyericsson.extras.liveware.extension.util.widget.BaseWidget;

/**
 * Base widget class for the dynamic area widgets.
 * 
 * @see BaseWidget
 * 
 *         Each widget must implement the following methods in order to function properly:
 *         getKey() and updateView()
 * 
 */
public abstract class DaaWidget extends BaseWidget {

    /**
     * Number of pixels available per cell.
     */
    public static final int DAA_CELL_HEIGHT = 34;

    /**
     * Number of pixels available per cell.
     */
    public static final int DAA_CELL_WIDTH = 43;
    
    /**
     * The widget constructor.
     * @param bundle The widget bundle.
     */
    public DaaWidget(WidgetBundle bundle) {
        super(bundle);
    }
    
    @Override
    public final void onStartRefresh() {
        // Adding the widget triggers an immediate data update in the helper, before the shared
        // timer is started.
        WidgetHelper.getInstance().addWidget(this);
        WidgetHelper.getInstance().startRefresh();
    }
    
    @Override
    public final void onStopRefresh() {
        // Removed before stopping, so later helper passes no longer call updateView on this
        // widget.
        WidgetHelper.getInstance().removeWidget(this);
        // Stops the helper's shared timer, database task and service binding.
        WidgetHelper.getInstance().stopRefresh();
    }
    
    @Override
    public int getWidth() { 
        // Four cells: 43 * 4 = 172 pixels wide, by one cell (34 pixels) high.
        return DAA_CELL_WIDTH * 4; // four cells wide
    }
    
    @Override
    public int getHeight() {
        return DAA_CELL_HEIGHT;
    }
    
    /**
     * This method should implement the code to be run in order to update the view.
     */
    protected abstract void updateView();
    
    /**
     * This method should implement the code to be run in order to get the widget's key.
     */
    protected abstract String getKey();
    
}

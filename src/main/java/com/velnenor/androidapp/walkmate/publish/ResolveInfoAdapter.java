package com.velnenor.androidapp.walkmate.publish;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.utils.MarketHelper;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This adapter fetches the apps which are available to share an information
 * with. It will display the apps in list (ListView) format.
 */
public class ResolveInfoAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    private final PackageManager mPackageManager;

    private final List<ResolveInfo> mAppsList;

    /**
     * The package name of Bluetooth file transfer
     */
    private static final String BLUETOOTH_APP_PACKAGE_NAME = "com.android.bluetooth";

    public ResolveInfoAdapter(Context context, List<ResolveInfo> appsList) {
        super();
        // The caller's list is kept and sorted in place, not copied, so the caller sees the same
        // order and any removals made here.
        mAppsList = appsList;
        mInflater = LayoutInflater.from(context.getApplicationContext());
        mPackageManager = context.getPackageManager();
        // Sort the apps alphabetically by their application label
        Collections.sort(mAppsList, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                // Stays 0 when either package can't be found, so that pair compares as equal and
                // keeps its relative order.
                int ret = 0;
                try {
                    ApplicationInfo lhsApp = mPackageManager.getApplicationInfo(lhs.activityInfo.packageName, 0);
                    ApplicationInfo rhsApp = mPackageManager.getApplicationInfo(rhs.activityInfo.packageName, 0);
                    // Collator follows the default locale's rules, so labels order as users expect
                    // rather than by raw character codes.
                    final Collator collator = Collator.getInstance();
                    String lhsLabel = mPackageManager.getApplicationLabel(lhsApp).toString();
                    String rhsLabel = mPackageManager.getApplicationLabel(rhsApp).toString();
                    ret = collator.compare(lhsLabel, rhsLabel);
                } catch (PackageManager.NameNotFoundException e) {
                    // Unknown packages are treated as equal
                }
                return ret;
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The row is not attached here; ListView attaches the returned view itself.
            LinearLayout row = (LinearLayout)mInflater.inflate(R.layout.layout_app_list_row, parent, false);
            MarketHelper.setAutoDirectionality(row);
            convertView = row;
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.app_title);
            holder.icon = (ImageView)convertView.findViewById(R.id.app_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Position indexes the sorted list, so the row shows the same entry the click handler
        // later reads at that position.
        ResolveInfo resolveInfo = mAppsList.get(position);
        try {
            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
            Drawable appIcon = mPackageManager.getApplicationIcon(appInfo);

            String appLabel;

            // For the Bluetooth package the label is read from the activity's label
            // resource instead of the application label.
            if (resolveInfo.activityInfo.packageName.equals(BLUETOOTH_APP_PACKAGE_NAME)) {
                Resources res = mPackageManager.getResourcesForApplication(resolveInfo.activityInfo.packageName);
                appLabel = res.getString(resolveInfo.activityInfo.labelRes);
            } else {
                appLabel = mPackageManager.getApplicationLabel(appInfo).toString();
            }

            holder.title.setText(appLabel);
            holder.icon.setImageDrawable(appIcon);
        } catch (PackageManager.NameNotFoundException nnf) {
            // This may happen in the unlikely case of an app being uninstalled during runtime.
            mAppsList.remove(position);
            notifyDataSetChanged();
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return mAppsList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; clicks are resolved by position instead.
        return 0;
    }

    /**
     * Holder used by the list view for displaying the
     * title and icon of the application.
     */
    private static final class ViewHolder {
        TextView title;

        ImageView icon;
    }
}

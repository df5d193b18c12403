package com.velnenor.androidapp.walkmate.view.vivoservices;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.VivoServicesData;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.List;

/**
 * Display list of vivo services for listener click
 */
public class VivoServicesAdapter extends RecyclerView.Adapter<VivoServicesAdapter.VivoViewHolder> {
    private List<VivoServicesData> mCardList;
    private VivoServiceInterface mInterface;
    public RecyclerView rView;

    /**
     * Constructor to receive list to display and cal service interface
     *
     * @param cardList List of vivo services and list to called
     */
    public VivoServicesAdapter(List<VivoServicesData> cardList, RecyclerView rView) {
        mCardList = cardList;
        this.rView = rView;
    }

    /**
     * Method to display list of vivo services
     *
     * @param parent   Parent to group
     * @param viewType Type of view to inflate
     * @return VivoViewHolder
     */
    @Override
    public VivoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewHolder = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_vivo_services_data_list, parent, false);
        // Every holder gets the RecyclerView reference given to the adapter.
        return new VivoViewHolder(viewHolder, rView);
    }

    /**
     * Insert value items to display in list
     *
     * @param cardHolder VivoViewHolder
     * @param position   position of object to display
     */

    @Override
    public void onBindViewHolder(VivoViewHolder cardHolder, int position) {
        VivoServicesData cardData = mCardList.get(position);
        cardHolder.mTitle.setText(cardData.getCardTitle());
        cardHolder.mImage.setImageDrawable(ApplicationData.getAppContext().getResources()
                .getDrawable(cardData.getImageId()));
        // The listener is handed over at bind time, so one set after holders exist reaches them on
        // the next bind.
        cardHolder.setClickInterface(mInterface);
    }

    @Override
    public int getItemCount() {
        return mCardList.size();
    }


    /**
     * set Listener
     *
     * @param mInterface Interface to Implement Method
     */
    public void setInterface(VivoServiceInterface mInterface) {
        this.mInterface = mInterface;
    }

    /**
     * ViewHolder to clicked Listener, get data from Card
     */
    public static class VivoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;
        private ImageView mImage;
        private VivoServiceInterface mClickInterface;
        private RelativeLayout mSelector;
        private RecyclerView rView;

        public VivoViewHolder(View itemView, RecyclerView rView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.vivo_card_title);
            mImage = (ImageView) itemView.findViewById(R.id.vivo_card_image);
            mSelector = (RelativeLayout) itemView.findViewById(R.id.selector);
            this.rView = rView;
            itemView.setOnClickListener(this);

            // setHotspot exists only from Lollipop on. The listener moves the background's touch
            // hotspot to the finger position.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mSelector.setOnTouchListener(new View.OnTouchListener() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        view.getBackground().setHotspot(motionEvent.getX(), motionEvent.getY());
                        // Returning false leaves the event unconsumed, so the click still fires.
                        return false;
                    }

                });
            }
        }

        @Override
        public void onClick(View view) {
            if (mClickInterface != null) {
                // Reports this holder's position; nothing happens while no listener is set.
                mClickInterface.setPosition(getPosition());
            }
        }

        public void setClickInterface(VivoServiceInterface mClickInterface) {
            this.mClickInterface = mClickInterface;
        }


    }
}

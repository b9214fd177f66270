/*
 * Compound view that shows a route number over a vehicle-shaped background image and can act as a
 * toggle for selecting a route. setVehicleIcon picks the drawable from a vehicle type code and a
 * shape code and remembers both. setRouteNumberText sizes and sets the label. When a listener was
 * given, each touch release flips the view between active and inactive, showing a grey image and
 * telling the listener. Reactivating redraws the remembered icon, so setVehicleIcon must run first
 * for the original image to return.
 */
package com.ixrivo.septainstant.busschedules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrivo.septainstant.R;

public class VehicleIconView extends RelativeLayout {

    /**
     * Both callbacks receive the untruncated number last stored by setRouteNumberText, which is
     * null if it was never called.
     */
    public interface RouteSelectionListener {
        void onRouteSelected(String routeNumber);
        void onRouteDeselected(String routeNumber);
    };

    /**
     * Remembered by setVehicleIcon so onTouchEvent can restore the image; stays null until then.
     */
    private Integer vehicleType = null;
    private int shapeCode = 0;
    private Context context = null;
    private String routeNumber = null;
    /**
     * Starts true, so the first touch release deselects the route.
     */
    private boolean active = true;
    private RouteSelectionListener listener = null;

    /**
     * Constructor used for XML inflation; it sets no listener, so touches are consumed but change
     * nothing.
     */
    public VehicleIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the layout's children directly to this RelativeLayout.
        View rootView = View.inflate(getContext(), R.layout.vehicle_icon_view, this);
        this.context = context;

        backgroundView = rootView.findViewById(R.id.vehicle_icon_background);
        routeTextView = rootView.findViewById(R.id.vehicle_icon_route_text);
    }

    /**
     * Same setup plus a selection listener, which turns touch releases into select and deselect
     * toggles.
     */
    public VehicleIconView(Context context, AttributeSet attrs, RouteSelectionListener listener) {
        super(context, attrs);
        View rootView = View.inflate(getContext(), R.layout.vehicle_icon_view, this);
        this.context = context;
        this.listener = listener;

        backgroundView = rootView.findViewById(R.id.vehicle_icon_background);
        routeTextView = rootView.findViewById(R.id.vehicle_icon_route_text);
    }

    /**
     * Their null initializers run before the constructor bodies, so the lookups made in the
     * constructors are kept despite the declaration order.
     */
    private ImageView backgroundView = null;
    private TextView routeTextView = null;

    public void setVehicleIcon(Integer vehicleTypeCode, Integer shapeCode)
    {
        // A null code leaves both the image and the remembered codes unchanged.
        if(vehicleTypeCode== null || shapeCode == null)
            return;
        this.shapeCode = shapeCode;
        this.vehicleType = vehicleTypeCode;
        // Codes 0 to 5 each choose their own drawable pair and any other code falls back to the
        // bus images; shape 1 selects the round image and any other shape the square one, so (3,
        // 1) gives bus_round and (9, 2) gives bus_square.
        switch (vehicleTypeCode)
        {
            case 0:
                if(shapeCode == 1)
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.trolley_round));
                else
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.trolley_square));
                break;
            case 1:
                if(shapeCode == 1)
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.mfl_round));
                else
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.mfl_square));
                break;
            case 2:
                if(shapeCode == 1)
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.rail_round));
                else
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.rail_square));
                break;
            case 3:
                if(shapeCode == 1)
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.bus_round));
                else
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.bus_square));
                break;
            case 4:
                if(shapeCode == 1)
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.bss_round));
                else
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.bss_square));
                break;

            case 5:
                if(shapeCode == 1)
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.nhsl_round));
                else
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.nhsl_square));
                break;
            default:
                if(shapeCode == 1)
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.bus_round));
                else
                    backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.bus_square));
        }

    }

    public String getRouteNumber() {
        return routeNumber;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(listener != null)
        {
            // Only ACTION_UP toggles; down and move events do nothing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (active)
                    {
                        // The listener is told before the image turns grey.
                        listener.onRouteDeselected(routeNumber);
                        backgroundView.setImageDrawable(context.getResources().getDrawable(R.drawable.greyed_button_round));
                        active = false;
                    }
                    else
                    {
                        listener.onRouteSelected(routeNumber);
                        // Redraws the remembered vehicle icon; if setVehicleIcon was never called,
                        // vehicleType is null, the call returns early and the grey image stays.
                        setVehicleIcon(vehicleType, shapeCode);
                        active = true;
                    }

                    break;
                default:
                    break;
            }
        }
        // Returning true for every event, even without a listener, keeps the gesture here so the
        // view also receives ACTION_UP.
        return true;
    }

    public void setLargeSize(boolean largeSizeEnabled)
    {
        invalidate();
        requestLayout();
    }

    public void setRouteNumberText(String routeNumber)
    {
        // Skips work when the same number is set again; the first call always proceeds because
        // routeNumber starts null.
        if(this.routeNumber == null || !routeNumber.equals(this.routeNumber))
        {
            // The full string is stored before any truncation, so getRouteNumber and the listener
            // see it whole.
            this.routeNumber = routeNumber;
            // Longer numbers get smaller text: "12345" shows as "1234" at size 9, "1234" at 10,
            // "123" at 12 and "12" at 14.
            if (routeNumber.length() > 4)
            {
                routeNumber = routeNumber.substring(0, 4);
                routeTextView.setTextSize(9);
            }
            else if (routeNumber.length() > 3)
                routeTextView.setTextSize(10);
            else if (routeNumber.length() > 2)
                routeTextView.setTextSize(12);
            else if (routeNumber.length() < 3)
                routeTextView.setTextSize(14);
            routeTextView.setText(routeNumber);
        }
    }
}

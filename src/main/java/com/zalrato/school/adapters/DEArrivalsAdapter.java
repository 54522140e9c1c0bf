/*
 * Lists arrivals grouped into sections by time to arrival, with each section introduced by a text
 * header. The inherited objects list mixes String headers and DEArrival entries; setArrivals
 * rebuilds it, and getView picks a layout for each entry by its class. Arrival rows depend on the
 * host DEArrivingView: its measured width selects one of three row layouts, and its
 * confirmRemoveTrip handles the delete button. Tapping an arrival's time and status line shows a
 * toast saying whether the responsible person is connected.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEArrival;
import com.zalrato.school.models.DEResponsible;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.models.DEVehicle;
import com.zalrato.school.views.DEArrivingView;

import java.util.ArrayList;

public class DEArrivalsAdapter extends ObjectsAdapter
{

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Arrivals use type 0 and every other entry, meaning the String headers, uses type 1, so
        // recycled views keep a matching layout.
        Object object = getItem(position);
        if(object instanceof DEArrival)
            return 0;
        else
            return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Context context = parent.getContext();
        Object object = getItem(position);

        if(object instanceof DEArrival)
        {
            // The parent's context is cast to DEArrivingView, so this adapter only works inside
            // that screen.
            int width = ((DEArrivingView)context).getMeasuredWidth();
            final DEArrival arrival = (DEArrival)object;

            if (convertView == null)
            {
                LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Widths of 900 and above use the landscape layout, widths under 570 the compact
                // one, and anything in between the alternative. The choice happens only at
                // inflation, so a recycled row keeps its layout even if the width changes.
                if(width >= 900)
                    convertView = li.inflate(R.layout.row_arrival_land, parent, false);
                else if(width < 570)
                    convertView = li.inflate(R.layout.row_arrival, parent, false);
                else
                    convertView = li.inflate(R.layout.row_arrival_alternative, parent, false);
            }

            DETextView arrivingTime = (DETextView)convertView.findViewById(R.id.arriving_time);
            arrivingTime.setText(arrival.getTTA().toString());

            DEStudent student = arrival.getStudent();
            ImageView image = (ImageView)convertView.findViewById(R.id.student_image);
            student.putInImageView(image);
            DETextView studentName = (DETextView)convertView.findViewById(R.id.student_name);
            studentName.setText(student.getName());
            DETextView studentClass = (DETextView)convertView.findViewById(R.id.student_class);
            studentClass.setText(arrival.getStudentClassNames());


            DEResponsible responsible = arrival.getResponsible();
            image = (ImageView)convertView.findViewById(R.id.responsible_image);
            responsible.putInImageView(image);
            DETextView responsibleName = (DETextView)convertView.findViewById(R.id.responsible_name);
            responsibleName.setText(responsible.getName());

            DETextView responsibleKinship = (DETextView)convertView.findViewById(R.id.responsible_kinship);
            responsibleKinship.setText(arrival.getKinshipName());

            DETextView gateStatus = (DETextView)convertView.findViewById(R.id.gate_name);
            gateStatus.setText(arrival.getGateName());

            DEVehicle vehicle = arrival.getVehicle();
            image = (ImageView)convertView.findViewById(R.id.vehicle_image);
            vehicle.putInImageView(image);

            DETextView vehicleModel = (DETextView)convertView.findViewById(R.id.vehicle_model);
            // The model and the color name are joined with a single space, e.g. model then color.
            vehicleModel.setText(vehicle.getModel() + " " + vehicle.getColorName(context));

            DETextView vehiclePlate = (DETextView)convertView.findViewById(R.id.vehicle_plate);
            vehiclePlate.setText(vehicle.getPlate());

            ImageButton deleteButton = (ImageButton)convertView.findViewById(R.id.delete);
            deleteButton.setTag(arrival);
            // The arrival goes into the tag and is read back on click, so a recycled row deletes
            // the arrival it currently shows.
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((DEArrivingView)view.getContext()).confirmRemoveTrip((DEArrival)view.getTag());
                }
            });

            ImageView connectedImageView = (ImageView)convertView.findViewById(R.id.arriving_status);
            if( arrival.isOnline() )
                connectedImageView.setImageResource(R.drawable.connected);
            else
                connectedImageView.setImageResource(R.drawable.disconnected);

            View firstLineLinearLayout = convertView.findViewById(R.id.arriving_time_status);
            firstLineLinearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Online arrivals name the responsible person, with the masculine message used
                    // only when gender equals "M" and the feminine one for any other value.
                    // Offline arrivals report the last time they were online instead.
                    if( arrival.isOnline() )
                    {
                        if( arrival.getResponsible().getGender().equals("M") )
                            Toast.makeText(v.getContext(), String.format(v.getContext().getString(R.string.msg_arriving_connected), arrival.getResponsible().getName()), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(v.getContext(), String.format(v.getContext().getString(R.string.msg_arriving_connected_femeale), arrival.getResponsible().getName()), Toast.LENGTH_SHORT).show();
                    }
                    else
                        Toast.makeText(v.getContext(), String.format(v.getContext().getString(R.string.msg_arriving_disconected), arrival.getLastTimeOnline()), Toast.LENGTH_SHORT).show();
                }
            });

            return convertView;
        }
        else if(object instanceof String)
        {
            String header = (String)object;
            if (convertView == null)
            {
                LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.row_arrival_header, parent, false);
            }

            DETextView hourTextView = (DETextView)convertView.findViewById(R.id.header_text);
            hourTextView.setText(header);

            return convertView;
        }


        // Entries that are neither arrivals nor Strings get no view.
        return null;
    }

    public void setArrivals(ArrayList<DEArrival> arrivals, Context context)
    {
        // The list is rebuilt from scratch, so arrivals left out of the new list disappear from
        // the display.
        objects.clear();

        // Section bounds in milliseconds of time to arrival: -1, 0, 5, 10, 30 and 60 minutes, then
        // 100 hours as the upper end. Each section covers the range from bound section (included)
        // up to bound section+1 (excluded).
        ArrayList<Integer> sectionBounds = new ArrayList<Integer>();
        sectionBounds.add( -1 );
        sectionBounds.add( 0 );
        sectionBounds.add( 300000 );
        sectionBounds.add( 600000 );
        sectionBounds.add( 1800000 );
        sectionBounds.add( 3600000 );
        sectionBounds.add( 360000000 );

        // Seven bounds give six sections, each spanning one pair of adjacent bounds.
        for(int section = 0; section < sectionBounds.size() -1; section++)
        {
            int startTime = sectionBounds.get(section);
            int stopTime = sectionBounds.get(section+1);

            // The first two sections use fixed labels; later ones are labelled by their start in
            // minutes.
            String header = "";
            if( section == 0 )
                header = context.getResources().getString(R.string.justArrived);
            else if( section == 1 )
                header = context.getResources().getString(R.string.arrivingNow);
            else
            {
                // For example, a start of 300000 ms gives 5, so the header reads "+5 min"; the
                // later sections read +10, +30 and +60 min.
                int ms = startTime / 60000;
                String minutes = Integer.toString(ms);
                header = "+" + minutes + " min";
            }

            objects.add(header);
            boolean added = false;
            for(DEArrival arrival : arrivals)
            {
                DETime timeOfArrival = arrival.getTTA();
                // Only the hour and minute of the time to arrival count, so ms is always a whole
                // number of minutes. For example, 0:12 gives 720000, which falls in the +10 min
                // section.
                int ms = timeOfArrival.getHour() * 1000 * 60 * 60 + timeOfArrival.getMinute() * 1000 * 60;
                // Section 0 spans -1 up to 0, so the ms > 0 test keeps this branch out of it. Each
                // unfinished arrival with a positive time lands in exactly one later section, or
                // in none once it reaches 100 hours.
                if( (ms > 0) && (ms >= startTime) && (ms < stopTime) && (!arrival.isFinished()) )
                {
                    added = true;
                    objects.add(arrival);
                }
                else if( (section == 0) && (arrival.isFinished()) )
                {
                    added = true;
                    objects.add(arrival);
                }
                else if( (section == 0) && (ms <= 0) )
                {
                    added = true;
                    objects.add(arrival);
                }
            }

            // A header whose section received no arrival is taken out again, so empty sections
            // show no heading.
            if( !added )
                objects.remove(header);
        }
    }

}

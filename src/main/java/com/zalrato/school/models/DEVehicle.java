/*
 * Holds a vehicle's model, plate and color, and turns the color into drawable and string resources
 * looked up by name at runtime.
 */
package com.zalrato.school.models;

import android.content.Context;
import android.widget.ImageView;

import com.zalrato.school.R;

public class DEVehicle {
    String model = "", plate = "", color = "";

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    /**
     * Example: setColor("silver") stores "gray", so the drawable looked up is "arriving_car_gray".
     * A null color throws NullPointerException here.
     */
    public void setColor(String color) {
        // As cores 'silver' e 'grey' são tratadas como 'gray'
        if (color.equals("grey") || color.equals("silver")) {
            color = "gray";
        }
        this.color = color;
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, and the white car image is used
     * instead.
     */
    public int getColorResourceId(Context context) {
        try {
            if (color.isEmpty()) {
                return R.drawable.arriving_car_white;
            } else {
                int id = context.getResources().getIdentifier("arriving_car_" + color, "drawable", context.getPackageName());
                return id != 0 ? id : R.drawable.arriving_car_white;
            }
        } catch (Exception e) {
            return R.drawable.arriving_car_white;
        }
    }

    public String getColorName(Context context) {
        try {
            if (color.isEmpty()) {
                return "";
            } else {
                // A missing string gives id 0, getString then throws Resources.NotFoundException,
                // and the catch returns an empty name.
                return context.getString(context.getResources().getIdentifier("car_color_" + color, "string", context.getPackageName()));
            }
        } catch (Exception e) {
            return "";
        }
    }

    public void putInImageView(ImageView imgView) {
        int resourceId = getColorResourceId(imgView.getContext());

        imgView.setImageResource(resourceId);
    }

}

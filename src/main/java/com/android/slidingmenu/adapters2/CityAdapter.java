package com.android.slidingmenu.adapters2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quimica.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists city predictions, showing only each entry's description.
 */
public class CityAdapter extends BaseAdapter {

    Context context;
    List<CityPrediction> cities;
    ArrayList<CityPrediction> fullCityList;
    LayoutInflater inflater;

    public CityAdapter(Context context, List<CityPrediction> cities) {
        this.context = context;
        this.cities = cities;
        fullCityList = new ArrayList<>();
        // fullCityList is a separate copy taken once here, so later updateCities calls leave it
        // unchanged.
        fullCityList.addAll(cities);
    }

    public void updateCities(List<CityPrediction> cities)
    {
        // Replaces the contents of the very list passed to the constructor, so any caller holding
        // that list sees the change too. The new contents are copied first, as they may be that
        // same list.
        List<CityPrediction> updated = new ArrayList<>(cities);
        this.cities.clear();
        this.cities.addAll(updated);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cityItemView = inflater.inflate(R.layout.a_city, parent, false);

        TextView txtCity = (TextView) cityItemView.findViewById(R.id.descriptionCity);
        txtCity.setText(cities.get(position).getDescription());
        return cityItemView;
    }
}

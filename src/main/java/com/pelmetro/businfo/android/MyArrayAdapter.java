/*
 * An array adapter that inflates the given layout itself and sets the text view with the given id
 * to the string at the row's position.
 */
package com.pelmetro.businfo.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MyArrayAdapter extends ArrayAdapter<String> {

  private LayoutInflater mLI = null;
  int mResource, mTextViewResourceId;
  List<String> mObjects;
  private Context mContext;

  public MyArrayAdapter(Context context, int resource, int textViewResourceId,
                            List<String> objects) {
    super(context, resource, textViewResourceId, objects);

    mContext = context;
    mResource = resource;
    mTextViewResourceId = textViewResourceId;
    mObjects = objects;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if(convertView == null) {
      // The inflater is looked up once and kept for later rows.
      if (mLI == null) {
        mLI = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
      }
      // A recycled convertView skips inflation, and only its text is replaced.
      convertView = mLI.inflate(mResource, null);
    }

    TextView tv = (TextView)convertView.findViewById(mTextViewResourceId);
    // Reads mObjects, the list passed to the constructor, so each row shows that list's current
    // contents.
    tv.setText(mObjects.get(position));

    return(convertView);
  }
}

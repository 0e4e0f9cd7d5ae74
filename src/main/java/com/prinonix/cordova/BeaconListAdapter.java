/*
 * Shows a list of BeaconItem objects, each row with a name label, an on/off toggle and a
 * background that is green for active items and white otherwise. Rows are inflated from a layout
 * and view ids looked up by name at runtime, then reused through a ViewHolder kept in each row's
 * tag. Toggling a row writes the new state straight back to its item.
 */
package com.prinonix.cordova;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

class BeaconListAdapter extends BaseAdapter {
	
	private List<? extends BeaconItem> items;
	private Context context;
	private LayoutInflater mInflater;
	private String triggerEntry="1";
	private String message;
	private String messageTittle;
	int rowLayoutId;
	int nameViewId;
	int toggleId;

	/**
	 * The context must be an Activity, because it is cast to get its inflater; getIdentifier
	 * returns 0 for a resource name that isn't found.
	 */
	public BeaconListAdapter(Context context) {
	  	this.context = context;
	  	items=new ArrayList<BeaconItem>();
	
		mInflater = ((Activity) context).getLayoutInflater();
		
		rowLayoutId=context.getResources().getIdentifier("beaconlist", "layout", context.getPackageName());
		nameViewId=context.getResources().getIdentifier("nameTv", "id", context.getPackageName());
		toggleId=context.getResources().getIdentifier("toggleId", "id", context.getPackageName());
		
	}
	
	/**
	 * The list is kept by reference, and the attached view is told to redraw.
	 */
	public void setList(List<? extends BeaconItem> items) {
		
	  	 this.items=items;
	  	 
	  	 notifyDataSetChanged();
	}

    public int getCount() {
        return items.size();
    }
	
	public Object getItem(int position){
		return items.get(position);
	}
	
	 /**
	  * Every row reports id 0.
	  */
	 public long getItemId(int position)
	    {
	       return 0;
	    }
	    

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Name and toggle are only shown when the list is wide enough
		boolean active=parent.getWidth()>50;
		
		// A reused row already holds its ViewHolder in its tag; only a new row is inflated and
		// given a holder.
		if(convertView==null){
			convertView=mInflater.inflate(rowLayoutId, null);
			holder=new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();			
		}		
		
		holder.setBeacon(items.get(position), active);
		
        return convertView;
	}	
	
	public static class BeaconItem {
		public boolean isOn=false;
		
		public void setOn(boolean on) {isOn=on;}
		public String getName() {return "";}
		public boolean isActive() {return false;}
	}
	
	class ViewHolder {
		View view;
		BeaconItem item;
		TextView tvName;
		ToggleButton toggleButton;
		
		ViewHolder(View convertView){
			

			view=convertView;
			
			tvName = (TextView)convertView.findViewById(nameViewId);				
			toggleButton = (ToggleButton)convertView.findViewById(toggleId);
			
			// The listener reads the holder's item field at click time, so after a row is reused a
			// click updates whichever item setBeacon bound last.
			toggleButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View view) {
					item.setOn(((ToggleButton)view).isChecked());
				}
				
			});
		}
		
		void setBeacon(BeaconItem item, boolean active) {
			this.item=item;
			tvName.setText(item.getName());
			toggleButton.setChecked(item.isOn);
			view.setBackgroundColor(item.isActive() ? Color.GREEN : Color.WHITE);
			
			tvName.setVisibility(active ? View.VISIBLE : View.GONE);
			toggleButton.setVisibility(active ? View.VISIBLE : View.GONE);

			
		}
		
	}

}

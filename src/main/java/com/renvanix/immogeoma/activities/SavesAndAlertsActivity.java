/*
 * Lists the user's saved offers on one tab and saved alerts on the other, both loaded from the
 * shared _app and shown through two ListViews with holder-based adapters. The tab buttons switch
 * which list is visible and reload that list. The edit menu item turns on edit mode so rows show
 * checkboxes, each of which adds its row's item to or removes it from a to-delete list. The delete
 * menu item then drops those items, saves what remains through _app, and reloads. Tapping an offer
 * opens its details, and tapping an alert opens a search with that alert's filter.
 */
package com.renvanix.immogeoma.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.IDownloadImageListener;
import com.renvanix.immogeoma.model.entities.OfferDetails;

import java.util.ArrayList;
import java.util.HashMap;

public class SavesAndAlertsActivity extends BaseActivity {

	private Button _btTabSaves;
	private Button _btTabAlerts;
	public ListView _lvFilters;
	private ListView _lvResults;
	
	/**
	 * _filters holds the alert maps from _app, and _filtersSrc holds one display holder per map in
	 * the same order, so a row position indexes both lists.
	 */
	private ArrayList<HashMap<String, String>> _filters;
	public ArrayList<FilterHolder> _filtersSrc = new ArrayList<SavesAndAlertsActivity.FilterHolder>();
	private ArrayList<OfferDetails> _results;
	
	/**
	 * Items checked for deletion; loadResults, loadFilters and editAction each replace them with
	 * empty lists, so a selection never survives a reload.
	 */
	private ArrayList<HashMap<String, String>> _filtersToDelete;
	private ArrayList<OfferDetails> _resultsToDelete;
	
	/**
	 * Toggled by both editAction and deleteAction; it decides checkbox visibility in both lists
	 * and which of the two menu items is visible.
	 */
	boolean _isEditMode = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_saves);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.ac_saves, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_edit:
	        	editAction();
	    		// Rebuilding the menu makes onPrepareOptionsMenu run again with the new edit mode,
	    		// swapping the visible item.
	    		supportInvalidateOptionsMenu();
	            break;
	        case R.id.action_delete:
	        	deleteAction();
	    		supportInvalidateOptionsMenu();
	            break;
		}
	    
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// edit and delete are shown alternately, depending on edit mode
		MenuItem item = menu.findItem(R.id.action_edit);
		item.setVisible(!isEditMode());
	
		item = menu.findItem(R.id.action_delete);
		item.setVisible(isEditMode());
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Views are looked up here, after onStart, by which point a fragment added in onCreate has
		// created its view.
		_btTabSaves = (Button) findViewById(R.id.btSavesTabSaves);
		_btTabSaves.setSelected(true);
		
		_btTabAlerts = (Button) findViewById(R.id.btSavesTabAlerts);
		
		_btTabSaves.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				_btTabSaves.setSelected(true);
				_btTabAlerts.setSelected(false);
				
				_lvResults.setVisibility(View.VISIBLE);
				_lvFilters.setVisibility(View.GONE);
				
				// Each tab switch reloads from _app, so an empty tab shows its dialog again every
				// time it is opened.
				loadResults();
			}});

		_btTabAlerts.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				_btTabSaves.setSelected(false);
				_btTabAlerts.setSelected(true);
				
				_lvResults.setVisibility(View.GONE);
				_lvFilters.setVisibility(View.VISIBLE);
			
				loadFilters();
			}});
		
		// The tab listeners above use _lvFilters and _lvResults, which are only assigned from here
		// on; that works because the listeners run on a later click.
		_lvFilters = (ListView) findViewById(R.id.lvSavesLast);
		_lvFilters.setAdapter(new FilterListAdapter());
		_lvFilters.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				Intent saveIntent = new Intent(SavesAndAlertsActivity.this, SearchActivity.class);
				saveIntent.putExtra("filter", ((FilterHolder)arg0.getItemAtPosition(arg2)).filter);
				startActivityForResult(saveIntent, 0);
			}
			
		});
		
		// Gives the adapter a list before loadResults replaces it with the stored offers.
		_results = new ArrayList<OfferDetails>();
		_lvResults = (ListView) findViewById(R.id.lvSavesResults);
		_lvResults.setAdapter(new ResultsListAdapter());
		_lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				Intent saveIntent = new Intent(SavesAndAlertsActivity.this, OfferDetailsActivity.class);
				// The clicked position indexes _results, the same list that getCount and getView
				// read.
				saveIntent.putExtra("offerId", _results.get(arg2).id);
				saveIntent.putExtra("subtype", _results.get(arg2).subtype);
				startActivity(saveIntent);
				
			}
			
		});
		loadResults();
	}
	
	/**
	 * Shows the stored offers, clears the pending deletions, and shows an info dialog when there
	 * are none.
	 */
	public void loadResults(){
		
		_resultsToDelete = new ArrayList<OfferDetails>();
		
		// Replaces the list rather than refilling it; the adapter's overrides read the _results
		// field, not the list given to its constructor, so notifyDataSetChanged shows the new
		// list.
		_results = _app.getOffers();
		((ResultsListAdapter)_lvResults.getAdapter()).notifyDataSetChanged();
		
		if(_results.size() == 0){
			new AlertDialog.Builder(this)
				.setTitle(R.string.info)
				.setMessage(R.string.noResults)
			    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            dialog.dismiss();
			        }
			     })
			    .create().show();
		}
	}
	
	public void loadFilters(){
		
		_filtersToDelete = new ArrayList<HashMap<String,String>>();

		_filters = _app.getAlerts();
		
		_filtersSrc = new ArrayList<SavesAndAlertsActivity.FilterHolder>();
		
		// Each summary is parsed as HTML into a Spanned for display; the map itself is kept so it
		// can be sent on a row click and removed on delete.
		for(HashMap<String,String> f : _filters){
			_filtersSrc.add(new FilterHolder(Html.fromHtml(f.get("filterSummary")), f.get("date"), f));
		}
		
		((FilterListAdapter)_lvFilters.getAdapter()).notifyDataSetChanged();
		
		if(_filters.size() == 0){
			new AlertDialog.Builder(this)
				.setTitle(R.string.info)
				.setMessage(R.string.noResults)
			    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            dialog.dismiss();
			        }
			     })
			    .create().show();
		}
	}
	
	/**
	 * The edit item is visible only outside edit mode, so this turns edit mode on, clears
	 * selections, and reloads the active tab so its rows show checkboxes.
	 */
	public void editAction(){
		_isEditMode = !_isEditMode;
		_resultsToDelete = new ArrayList<OfferDetails>();
		_filtersToDelete = new ArrayList<HashMap<String,String>>();
		
		// The active tab is known only from the saves button's selected state.
		if(_btTabSaves.isSelected()){
			loadResults();
		}else{
			loadFilters();
		}
		
	}

	/**
	 * The delete item is visible only in edit mode, so this turns edit mode off, removes the
	 * checked items from the active tab's list, saves the rest through _app, and reloads.
	 */
	public void deleteAction(){
		_isEditMode = !_isEditMode;

		if(_btTabSaves.isSelected()){
			for(int i = 0; i < _resultsToDelete.size(); i++){
				_results.remove(_resultsToDelete.get(i));
			}
			// Passes a fresh list holding the remaining offers to saveOffers.
			ArrayList<OfferDetails> _offers = new ArrayList<OfferDetails>();
			for(OfferDetails o : _results){
				_offers.add(o);
			}
			_app.saveOffers(_offers);
			loadResults();
		}else{
			for(int i = 0; i < _filtersToDelete.size(); i++){
				_filters.remove(_filtersToDelete.get(i));
			}
			_app.saveAlerts(_filters, false);
			loadFilters();
		}
	}
	
	public boolean isEditMode(){
		return _isEditMode;
	}
	
/**
 * A placeholder fragment containing a simple view.
 */
public static class PlaceholderFragment extends Fragment {

	public PlaceholderFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fr_saves, container, false);
		return rootView;
	}
}

/*
 * Filter list - alerts tab
 */
	
	static class FilterHolder{
		Spanned text;
		String date;
		HashMap<String,String> filter;
		
		FilterHolder(Spanned _t, String _d, HashMap<String, String> _f){
			text = _t;
			date = _d;
			filter = _f;
		}
	}
		
	static class FilterViewHolder{
		TextView txtDescription;
		TextView txtDate;
		CheckBox cbSelected;
	}
	
	/**
	 * getCount, getItem and getView read the _filtersSrc field, so they follow the list that
	 * loadFilters replaces.
	 */
	private class FilterListAdapter extends ArrayAdapter<FilterHolder>{

        public FilterListAdapter() {
            super(SavesAndAlertsActivity.this, R.layout.li_filter, R.id.tvDescription, _filtersSrc);               
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            FilterViewHolder _h;
            if(row == null){
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.li_filter, parent, false);
                _h = new FilterViewHolder();
                _h.txtDescription = (TextView) row.findViewById(R.id.tvDescription);
                _h.txtDate = (TextView) row.findViewById(R.id.tvDate);
                _h.cbSelected = (CheckBox) row.findViewById(R.id.cbSelected);
                // The listener is attached once per inflated row and is reused when the row is
                // recycled, so it finds its item through the checkbox tag rather than a captured
                // position.
                _h.cbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

    				@Override
    				public void onCheckedChanged(CompoundButton buttonView,
    						boolean isChecked) {
    					// The row's alert now, as getView tags it; a recycled row shows another one.
    					HashMap<String,String> filter = _filters.get((Integer) buttonView.getTag());
    					if(isChecked){
    						if(!_filtersToDelete.contains(filter)) _filtersToDelete.add(filter);
    					}else{
    						_filtersToDelete.remove(filter);
    					}
    				}});
                
                row.setTag(_h);
            }else{
                _h = (FilterViewHolder) row.getTag();
            }
            
            if(isEditMode()){
            	_h.cbSelected.setVisibility(View.VISIBLE);
            }else{
            	_h.cbSelected.setVisibility(View.GONE);
            }
            // The tag must be set before setChecked, which fires the listener; because the checked
            // state equals membership in _filtersToDelete, the listener's add or remove leaves the
            // selection unchanged.
            _h.cbSelected.setTag(position);
            _h.cbSelected.setChecked(_filtersToDelete.contains(_filters.get(position)));
            
            _h.txtDescription.setText(_filtersSrc.get(position).text);
            _h.txtDate.setText(_filtersSrc.get(position).date);
            
            return row;
        }
        @Override
        public int getCount() {
            int res = 0;
            if(_filtersSrc != null){
                res = _filtersSrc.size();
            }
            return res;
        }
        @Override
        public FilterHolder getItem(int position) {
            return _filtersSrc.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

	
/*
 * Results list - saves tab
 */
	
	class ResultViewHolder implements IDownloadImageListener{
		ImageView imageView;
		TextView txtDescription;
		TextView txtPrice;
		TextView txtPropertyType;
		TextView txtTransaction;
		ProgressBar progressBar;
		CheckBox cbContent;
		/**
		 * The image the row shows now; a download started for an earlier offer of a recycled row
		 * is ignored.
		 */
		String url;
		
		/**
		 * Ignores downloads for a URL the row no longer shows, sets the image only if the file at
		 * _path decodes to a bitmap, and hides the progress bar either way.
		 */
		@Override
		public void downloadImageDidFinish(String _url, String _path) {
			
			if(!_url.equals(url)) return;
			BitmapDrawable image = new BitmapDrawable(getResources(), _path);
			if(image.getBitmap() != null && imageView != null)
				imageView.setImageDrawable(image);
			
			progressBar.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * Like FilterListAdapter, its overrides read the _results field, so they show whichever list
	 * loadResults last stored there.
	 */
	private class ResultsListAdapter extends ArrayAdapter<OfferDetails>{

        public ResultsListAdapter() {
            super(getBaseContext(), R.layout.li_property, R.id.tvDescription, _results);               
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ResultViewHolder _h;
            if(row == null){
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.li_property, parent, false);
                _h = new ResultViewHolder();
                _h.cbContent = (CheckBox) row.findViewById(R.id.cbItemSelected);
                _h.txtDescription = (TextView) row.findViewById(R.id.tvDescription);
                _h.txtPrice = (TextView) row.findViewById(R.id.tvPrice);
                _h.txtPropertyType = (TextView) row.findViewById(R.id.tvPropertyLocation);
                _h.txtTransaction = (TextView) row.findViewById(R.id.tvTransaction);
                _h.imageView = (ImageView)row.findViewById(R.id.iwResult);
                _h.progressBar = (ProgressBar)row.findViewById(R.id.pbResult);
                
                _h.cbContent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

    				@Override
    				public void onCheckedChanged(CompoundButton buttonView,
    						boolean isChecked) {
    					// The row's offer now, as getView tags it; a recycled row shows another one.
    					OfferDetails offer = _results.get((Integer) buttonView.getTag());
    					if(isChecked){
    						if(!_resultsToDelete.contains(offer)) _resultsToDelete.add(offer);
    					}else{
    						_resultsToDelete.remove(offer);
    					}
    				}});
                
                row.setTag(_h);
            }else{
                _h = (ResultViewHolder) row.getTag();
            }
            
            if(isEditMode()){
            	_h.cbContent.setVisibility(View.VISIBLE);
            }else{
            	_h.cbContent.setVisibility(View.GONE);
            }
            
            OfferDetails _od = _results.get(position);
            
            _h.txtPrice.setText(_od.price);
            // Shows only the text after the last comma of the address, e.g. "12 Main St,
            // Springfield" gives "Springfield"; with no comma, lastIndexOf returns -1, so the
            // whole address is used.
            _h.txtPropertyType.setText(String.format(getString(R.string.propertyIn), _od.subtype, _od.address.substring(_od.address.lastIndexOf(",") + 1).trim()));
            _h.txtTransaction.setText(R.string.buy);
            
            String description = "";
            
            // Projects show their full description. Other offers show the size, then the first two
            // comma-separated parts, plus a third part only when there is no size. For example,
            // size "80" with "Flat, 3 rooms, balcony" gives "80 m2, Flat, 3 rooms", and with no
            // size it gives "Flat, 3 rooms, balcony".
            if("true".equals(_od.isProject)){
            	description = _od.description;
            }else{
                if(_od.size.length() > 0){
            		description += _od.size + " m2, ";
                }
                
                String[] descs = _od.description.split(",");
                if(descs.length > 0){
                	description += descs[0].trim();
                }
                if(descs.length > 1){
                	description += ", " + descs[1].trim();
                }
                if(_od.size.length() == 0 && descs.length > 2){
                	description += ", " + descs[2].trim();
                }
            }
            
            _h.txtDescription.setText(description);
            
            // Uses the first image URL when it is non-empty, otherwise a static map image centred
            // on the offer's latitude and longitude; _h.url is set before the download so
            // downloadImageDidFinish can match the reply.
            if(_od.imageUrls != null && _od.imageUrls.size() > 0 && _od.imageUrls.get(0).length() > 0){
            	_h.progressBar.setVisibility(View.VISIBLE);
            	_h.url = _od.imageUrls.get(0);
                _app.downloadImage(_h.url, _h);
            }else{
                // no photo: fall back to a static map of the offer's location
                _h.url = String.format("http://maps.staticmaps.example/staticmap/?center=%s,%s&zoom=15&size=120x120", _od.latitude, _od.longitude);
                _app.downloadImage(_h.url, _h);
            }
            
            // Same order as in the filter list: the tag comes first so the listener fired by
            // setChecked reads this row's offer.
            _h.cbContent.setTag(position);
            _h.cbContent.setChecked(_resultsToDelete.contains(_od));
            
            return row;
        }
        @Override
        public int getCount() {
            int res = 0;
            if(_results != null){
                res = _results.size();
            }
            return res;
        }
        @Override
        public OfferDetails getItem(int position) {
            return _results.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}

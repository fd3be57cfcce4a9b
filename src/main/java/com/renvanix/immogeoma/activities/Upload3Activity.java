/*
 * Lets the user build the picture set of one offer, named by the "offerId" intent extra, in up to
 * ten fixed slots whose view ids are listed in ids. On creation it asks the web service for the
 * offer's existing picture URLs, and the reply arrives in requestDidFinishOK, which picks its
 * action from _operation, so _operation must be set before each request. New pictures come from
 * the camera or a document picker and are rewritten as a local file, then uploaded at once. Their
 * per-slot state lives in the parallel vectors _imageList, uploaded, uploading and uploadedKo,
 * plus the URL map _imageUrlList, all indexed by slot position. A context menu on a slot deletes
 * its picture or makes it the main photo, and the slots are then rebuilt from the server URLs by
 * bindImageList.
 */
package com.renvanix.immogeoma.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.IDownloadImageListener;
import com.renvanix.immogeoma.model.IOUtils;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.model.JSON2Entity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class Upload3Activity extends BaseActivity {

    /**
     * Callback handed to the upload request: uploadOk receives the server URL of the stored
     * picture, and uploadKo marks the upload as failed.
     */
    public interface UploadImageFinished {
        public void uploadOk(String picture);
        public void uploadKo();
    }
    private GridView          _gvImages;

    /**
     * Matches the ten slot ids below; the add button, the menu item and addImage all rely on the
     * picture count staying below this to find a free slot.
     */
    private int               MAX_PICTURES = 10;
    /**
     * Slot i shows entry i, which is a local file path, a content URI or an http URL; in
     * bindImageList a server URL is replaced by the downloaded file path once its download
     * finishes.
     */
    private Vector<Uri>       _imageList = new Vector<Uri>();
    /**
     * Server URL of each uploaded picture, keyed by slot index; a failed or pending upload has no
     * key, so after removals the keys can have gaps, which asList closes.
     */
    SparseArray<String>       _imageUrlList = new SparseArray<String>();
    /**
     * Tells requestDidFinishOK which request the next reply belongs to.
     */
    private Operation         _operation;
    /**
     * Target file of the picture being picked, kept from openImageIntent to onActivityResult
     * because a camera shot comes back without a data URI.
     */
    private String            _uriStr;
    ImageView                 _ivDetail;
    /**
     * Slot chosen through the last context menu; the delete and main photo replies act on this
     * index, so it must still name the same slot when the reply arrives.
     */
    int _selectedViewIndex    = -1;
    /**
     * Slot view ids in display order; index i here is index i in every parallel list.
     */
    int[] ids                 = {R.id.ivUpload3im1, R.id.ivUpload3im2, R.id.ivUpload3im3, R.id.ivUpload3im4,
            R.id.ivUpload3im5, R.id.ivUpload3im6, R.id.ivUpload3im7, R.id.ivUpload3im8, R.id.ivUpload3im9, R.id.ivUpload3im10 };


    enum      Operation {
        OFFER_DETAIL_PICTURES,
        DELETE_PHOTO,
        SET_MAIN_PHOTO
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_upload3);
        // The fragment manager restores the fragment itself after a configuration change, so it is
        // only added on a fresh start.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        _operation = Operation.OFFER_DETAIL_PICTURES;
        // The reply to this request fills the slots through bindImageList.
        _wsManager.offerDetailPictures(getIntent().getStringExtra("offerId"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
         _gvImages = (GridView) findViewById(R.id.gvUpload3Images);
         // Setting the adapter runs the GridAdapter constructor, which starts _imageList as a new
         // empty vector.
         _gvImages.setAdapter(new GridAdapter());
        _ivDetail = (ImageView) findViewById(R.id.ivUpload3Detail);
        // The title shows the picture count, zero until the first notifyDataSetChanged.
        setTitle(String.format(getString(R.string.upload3), 0));

        findViewById(R.id.ibtUpload3AddPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same limit as the menu item: a slot exists for MAX_PICTURES pictures only.
                if (_imageList.size() < MAX_PICTURES)
                    openImageIntent();
            }
        });

        findViewById(R.id.btUpload3Next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Upload3Activity.this, Upload4Activity.class);
                // Every extra of this activity, offerId included, is passed on to the next step.
                intent.putExtras(Upload3Activity.this.getIntent());
                startActivity(intent);
            }
        });

        // Each slot and its retry button get a context menu; both listeners resolve the slot index
        // by comparing the view or its parent with ids.
        for (int id: ids) {
            final View view = findViewById(id);
            registerForContextMenu(view);
            View btRetry = view.findViewById(R.id.ibtRetry);
            registerForContextMenu(btRetry);
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    for (int i = 0; i < ids.length; i++) {
                        // Matching the parent lets a child view of a slot resolve to that slot.
                        if (v.getId() == ids[i] || v.getParent() != null && ((View) v.getParent()).getId() == ids[i]) {
                            _selectedViewIndex = i;
                            break;
                        }
                    }
                    // Selecting the slot also shows its picture in the detail view and highlights
                    // it.
                    imgclick(findViewById(ids[_selectedViewIndex]));
                    getMenuInflater().inflate(R.menu.ac_upload3_cont, menu);
                    menu.setHeaderTitle(R.string.options);
                }
            });
            btRetry.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    boolean retryClicked = v == view && v.findViewById(R.id.ibtRetry).getVisibility() == View.VISIBLE;
                    if (!retryClicked) {
                        for (int i = 0; i < ids.length; i++) {
                            if (v.getId() == ids[i] || v.getParent() != null && ((View) v.getParent()).getId() == ids[i]) {
                                _selectedViewIndex = i;
                                break;
                            }
                        }
                        imgclick(findViewById(ids[_selectedViewIndex]));
                        getMenuInflater().inflate(R.menu.ac_upload3_cont, menu);
                        // A visible retry button means the upload failed and the slot has no
                        // server URL, so it cannot be made the main photo; deleting stays offered
                        // and removes it only locally.
                        if (v.findViewById(R.id.ibtRetry).getVisibility() == View.VISIBLE)
                            menu.findItem(R.id.action_main_photo).setVisible(false);
                        menu.setHeaderTitle(R.string.options);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a signed-in user the login screen is opened on top; this activity is not
        // finished.
        if(_app.getCurrentUser() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        // Black background while there are no pictures, white otherwise.
        findViewById(R.id.llUpload3).setBackgroundColor(getResources().getColor(_imageList == null || _imageList.size() == 0 ? android.R.color.black : android.R.color.white));
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Evaluated again after supportInvalidateOptionsMenu, as after a failed upload.
        menu.findItem(R.id.action_add_photo )  .setEnabled(_imageList.size() < MAX_PICTURES);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ac_upload3, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checked again here since the item's enabled state is set only when the menu is prepared.
        if (item.getItemId() == R.id.action_add_photo && _imageList.size() < MAX_PICTURES)
            openImageIntent();
        return super.onOptionsItemSelected(item);
    }
    // Determine a unique URI name, and Intent to invoke gallery or camera
    @SuppressLint("InlinedApi") private void openImageIntent() {

        // Determine Uri of camera image to save.
        _uriStr =  String.format("%s/img_%s_%s.png", getAppBaseFolder(), getIntent().getStringExtra("offerId"), String.valueOf(_imageList.size()));
        // The name uses the current picture count, so the third picture of an offer goes to
        // img_<offerId>_2.png in the app folder.
        File file = new File(_uriStr);
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outputFileUri = Uri.fromFile(file);
        // The camera writes its image straight to this file rather than returning it in the result
        // intent.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        cameraIntents.add(captureIntent);

        // Filesystem.
        Intent galleryIntent = new Intent();
        // Before KitKat the generic content picker is used; from KitKat on, the document picker
        // limited to openable images is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
        }

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        // Request code 1 is the only code onActivityResult handles.
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Receiving activity result method will be called after closing the camera
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Pictures are uploaded as soon as they are added, so nothing is added while
                // offline.
                if (ImmogeoMobileApp.isOnline(this)) {
                    try {
                        // on prend l'image dans la gallerie
                        Uri fichierUri = (data == null || data.getData() == null ? Uri.parse(_uriStr) : data.getData());
                        // The bytes from prepareImage are written over the file at _uriStr, so the
                        // later steps read that one app-folder file whatever the source.
                        byte[] resize = prepareImage(fichierUri);
                        IOUtils.copy(new ByteArrayInputStream(resize), new FileOutputStream(_uriStr));
                        // send the image from file rotated (if needed)
                        Bitmap bm = rotateImage(_uriStr);
                        FileOutputStream out = new FileOutputStream(new File(_uriStr));
                        // The rotated bitmap is written back to the same path as JPEG at quality
                        // 80.
                        bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        out.close();
                        // The path is stored as a Uri without a scheme, which the loaders
                        // recognise by its app-folder prefix.
                        addImage(Uri.parse(_uriStr));
                    } catch (IOException e) {
                        showMessage("error", e.toString());
                    }
                } else
                    showMessage("error", getString(R.string.internetConnectionRequired));
            }
        }
    }
    /**
     * Per-slot upload flags parallel to _imageList: done, running and failed; uploadPicture starts
     * only when all three are false.
     */
    Vector<Boolean> uploaded   = new Vector<Boolean>();
    Vector<Boolean> uploading  = new Vector<Boolean>();
    Vector<Boolean> uploadedKo = new Vector<Boolean>();

    /**
     * Appends a picture to the next free slot, shows it and starts its upload; callers keep the
     * count below MAX_PICTURES, since ids[position] has no slot beyond ten.
     */
    private void addImage(Uri file) {
        _imageList.add(file);
        uploaded .add(false);
        uploading.add(false);
        uploadedKo.add(false);
        // With three pictures already present, the new one gets position 3 and the fourth slot
        // view.
        int position = _imageList.size() - 1;
        View convertView = findViewById(ids[position]);

        convertView.setVisibility(View.VISIBLE);
        final ImageHolder holder = new ImageHolder();
        holder.imageView  = (ImageView  ) convertView.findViewById(R.id.ivImage);
        holder.progressBar= (ProgressBar) convertView.findViewById(R.id.pbImage);
        holder.uploadedView      = (ImageView  ) convertView.findViewById(R.id.ivUploaded);
        holder.btnRetry   = (ImageButton) convertView.findViewById(R.id.ibtRetry);
        holder.imageView.setImageResource(getResources().getColor(android.R.color.transparent));
        try {
            holder.progressBar.setVisibility(!uploading.get(position) ? View.GONE : View.VISIBLE);
            holder.uploadedView     .setVisibility( uploaded.get(position) ? View.VISIBLE : View.GONE);
            // All three flags were just set false, so this call starts the upload and shows the
            // progress bar; the retry line after it reads that state.
            uploadPicture(position, holder);
            holder.btnRetry   .setVisibility((!uploadedKo.get(position) || holder.progressBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            holder.btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the failed flag is what lets uploadPicture pass its guard again.
                    uploadedKo.set(position, false);
                    uploadPicture(position, holder);
                }
            });
            // An http URL is drawn from a download, an app-folder path from the file, and any
            // other URI through the content resolver.
            if (_imageList.get(position).toString().startsWith("http")) {
                _app.downloadImage(_imageList.get(position).toString(), holder);
            } else {
                InputStream ins = (_imageList.get(position).toString().startsWith(getAppBaseFolder()) ? new FileInputStream(new File(_imageList.get(position).toString())) : getContentResolver().openInputStream(_imageList.get(position)));
                holder.imageView.setImageBitmap(BitmapFactory.decodeStream(ins));
                ins.close();
            }
        } catch (Exception e) {
            // A failure while showing the picture is only logged; the slot and its upload stay.
            e.printStackTrace();
        }
        ((BaseAdapter) _gvImages.getAdapter()).notifyDataSetChanged();
    }

/**
 * Holds one slot's views and, as a download listener, puts the downloaded file into the slot's
 * image view.
 */
class ImageHolder implements IDownloadImageListener{
        public ImageView imageView;
        public ProgressBar progressBar;
        public ImageView uploadedView;
        public ImageButton btnRetry;
        public ImageHolder(ImageView iv, ProgressBar pb, ImageView iu, ImageButton btr) {
            imageView    = iv;
            progressBar  = pb;
            uploadedView = iu;
            btnRetry     = btr;
        }

        public ImageHolder() {}

        @Override
        public void downloadImageDidFinish(String _url, String _path) {
            // The downloaded file at _path is decoded; a file that does not decode leaves the
            // current picture in place.
            BitmapDrawable image = new BitmapDrawable(getResources(), _path);
            if(image.getBitmap() != null){
                imageView.setImageDrawable(image);
            }
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            for (int i = 0; i < ids.length; i++) {
                if (imageView.getId() == ids[i]) {
                    _imageUrlList.put(i, _url);
                    break;
                }
            }
        }
    }

    /**
     * Receives web service replies; _operation tells which request this one answers, and a service
     * error in the JSON leaves everything unchanged.
     */
    @Override
    public void requestDidFinishOK(String result) {
        super.requestDidFinishOK(result);
        try {
            JSONObject jsonResult = new JSONObject(result);
            if(!serviceError(jsonResult)) {
                switch (_operation) {
                    case SET_MAIN_PHOTO:
                        // The key is removed rather than shifted, and asList closes the gap: URLs
                        // {0:A,1:B,2:C} with slot 2 selected become [A,B], then [C,A,B].
                        String url = _imageUrlList.get(_selectedViewIndex);
                        Uri path   = _imageList.get(_selectedViewIndex);
                        _imageList.remove(_selectedViewIndex);
                        _imageUrlList.remove(_selectedViewIndex);
                        _imageList.insertElementAt(path, 0);
                        // Each flag moves to the front the same way, keeping the vectors aligned
                        // with _imageList.
                        uploaded.insertElementAt(uploaded.remove(_selectedViewIndex), 0);
                        uploading.insertElementAt(uploading.remove(_selectedViewIndex), 0);
                        uploadedKo.insertElementAt(uploadedKo.remove(_selectedViewIndex), 0);
                        List<String> urls = asList(_imageUrlList);
                        urls.add(0, url);
                        _imageUrlList = asSparseArray(urls);
                        // bindImageList clears every list and re-downloads from urls, so the slots
                        // end in the new order, with pictures whose upload failed after them.
                        bindImageList(urls);
                        imgclick(findViewById(ids[0]));
                        break;
                    case OFFER_DETAIL_PICTURES:
                        // The reply holds the offer's existing picture URLs in server order.
                        List<String> images = JSON2Entity.getStringArrayResult(jsonResult);
                        bindImageList(images);
                        break;
                    case DELETE_PHOTO:
                        // The server has deleted the photo, so it is now removed locally.
                        deleteCurrentSelectedFromGallery();
                }
            }
        } catch (Exception e){
            showMessage(getString(R.string.error), e.toString());
        }
    }

    private void deleteCurrentSelectedFromGallery() {
        // The same index is removed from all parallel lists to keep them aligned before rebinding
        // from the remaining URLs (pictures whose upload failed are kept).
        _imageList.remove(_selectedViewIndex);
        _imageUrlList.remove(_selectedViewIndex);
        uploaded.remove(_selectedViewIndex);
        uploadedKo.remove(_selectedViewIndex);
        uploading.remove(_selectedViewIndex);
        bindImageList(asList(_imageUrlList));
        // With pictures left the first slot is selected; with none the add button returns and the
        // detail view is cleared.
        if(_imageList.size() > 0)
            imgclick(findViewById(ids[0]));
        else {
            findViewById(R.id.ibtUpload3AddPhoto).setVisibility(View.VISIBLE);
            _ivDetail.setImageResource(android.R.color.transparent);
        }
    }

    private void bindImageList(List<String> images) {
        // All per-image state is rebuilt from images: each entry is placed at its URL's position at
        // once, and its download only puts the picture in. Pictures whose upload failed exist only
        // here, so they are added again after the server's.
        List<Uri> failed = new ArrayList<Uri>();
        for (int i = 0; i < _imageList.size(); i++)
            if (uploadedKo.get(i))
                failed.add(_imageList.get(i));
        _imageList.clear();
        _imageUrlList.clear();
        uploaded.clear();
        uploading.clear();
        uploadedKo.clear();
        for (final String url : images) {
            // Keys follow the list size, so the i-th URL gets key i: [A,B] gives {0:A,1:B}.
            _imageUrlList.put(_imageList.size(), url);
            _imageList.add(Uri.parse(url));
            // Server pictures count as uploaded, so uploadPicture never starts for them.
            uploaded .add(true);
            uploading.add(false);
            uploadedKo.add(false);
            _app.downloadImage(url, new IDownloadImageListener() {
                @Override
                public void downloadImageDidFinish(String _url, String _path) {
                    BitmapDrawable image = new BitmapDrawable(getResources(), _path);
                    // The slot is the first entry still holding the URL, so downloads may finish in
                    // any order. A download that yields no bitmap leaves its slot as it was.
                    int idx = _imageList.indexOf(Uri.parse(_url));
                    if(image.getBitmap() != null && idx >= 0){
                        View view = findViewById(ids[idx]);
                        ((ImageView)  view.findViewById(R.id.ivImage)).setImageDrawable(image);
                        view.findViewById(R.id.pbImage).setVisibility(View.GONE);
                        view.setVisibility(View.VISIBLE);
                        // Replacing the URL by the file path makes later indexOf calls skip this
                        // entry and lets imgclick show the local file.
                        _imageList.set(idx, Uri.parse(_path));
                    }
                }
            });
        }
        // Slots beyond the server pictures are hidden and emptied; failed pictures then reappear
        // in them through addImage.
        for (int i = images.size(); i < ids.length; i++) {
            View view = findViewById(ids[i]);
            view.setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.ivImage)).setImageResource(android.R.color.transparent);
        }
        // addImage gives them fresh false flags, so each failed picture starts uploading again.
        for (Uri file : failed)
            addImage(file);
        ((BaseAdapter) _gvImages.getAdapter()).notifyDataSetChanged();
    }
    /**
     * Shows the picture of slot v in the detail view and highlights it, clearing the highlight of
     * every other slot; v must be one of the slot views in ids. The add button stays hidden while
     * a picture is selected.
     */
    public void imgclick(View v) {
        findViewById(R.id.ibtUpload3AddPhoto).setVisibility(View.GONE);
        for(int i = 0; i < ids.length; i++)
        {
            if(ids[i] == v.getId()) {
                _ivDetail.setImageURI(_imageList.get(i));
                v.findViewById(R.id.ivImage).setBackgroundResource(R.drawable.selected_image_bg);
            } else {
                findViewById(ids[i]).findViewById(R.id.ivImage).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Starts uploading the picture at position only when it is neither uploaded, uploading nor
     * failed, and otherwise does nothing, which lets getView call it on every bind.
     */
    private void uploadPicture(final int position, final ImageHolder holder) {
        if (!uploaded.get(position) && !uploading.get(position) && !uploadedKo.get(position)) {
            uploading.set(position, true);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.btnRetry   .setVisibility(View.GONE);
            // The picture is sent under the name img_<offerId>; the callback keeps the position
            // the upload started with.
            _wsManager.uploadPicture1(getIntent().getStringExtra("offerId"), _imageList.get(position), "img_" + getIntent().getStringExtra("offerId"),
                    new UploadImageFinished() {
                        @Override
                        public void uploadOk(String picture) {
                            uploaded.set(position, true);
                            uploading.set(position, false);
                            // The slot then shows the server copy, and when that download finishes
                            // the holder's callback hides the progress bar.
                            _app.downloadImage(picture, holder);
                            holder.uploadedView.setVisibility(View.VISIBLE);
                            holder.btnRetry   .setVisibility(View.GONE);
                            // From now on the slot can be deleted or made the main photo, both of
                            // which need this URL.
                            _imageUrlList.put(position, picture);
                        }
                        @Override
                        public void uploadKo() {
                            uploaded.set(position, false);
                            uploading.set(position, false);
                            uploadedKo.set(position, true);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.uploadedView.setVisibility(View.GONE);
                            holder.btnRetry   .setVisibility(View.VISIBLE);
                            // Prepares the options menu again so the add item's enabled state is
                            // evaluated again.
                            supportInvalidateOptionsMenu();
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // The result intent carries the offerId back; Upload2Activity is only named as its
        // component.
        Intent intent = new Intent(this, Upload2Activity.class);
        intent.putExtra("offerId", getIntent().getStringExtra("offerId"));
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        if (item.getItemId() == R.id.action_delete_photo) {
            deleteCurrentSelected();
        }
        else if (item.getItemId() == R.id.action_main_photo) {
            // Reordering while an upload runs would shift the indexes that pending upload
            // callbacks hold, so the request is refused.
            for(Boolean b : uploading)
                if (b)
                {
                    showMessage(getString(R.string.error), "Uploading image(s). Please wait");
                    return false;
                }
            _operation = Operation.SET_MAIN_PHOTO;
            // Under SET_MAIN_PHOTO the reply moves this picture to the first slot.
            _wsManager.setOfferMainPhoto(getIntent().getStringExtra("offerId"), _imageUrlList.get(_selectedViewIndex).toString());
        }
        return false;
    }

    private boolean deleteCurrentSelected() {
        for(Boolean b : uploading)
            if (b)
            {
                showMessage(getString(R.string.error), getString(R.string.uploadingImages));
                return false;
            }
        // A failed picture exists only locally and has no server URL, so it is removed without a
        // request.
        if (uploadedKo.get(_selectedViewIndex)) {
            deleteCurrentSelectedFromGallery();
        } else {
            _operation = Operation.DELETE_PHOTO;
            // The local removal waits for the server's confirmation in requestDidFinishOK.
            _wsManager.deleteOfferPhoto(getIntent().getStringExtra("offerId"), _imageUrlList.get(_selectedViewIndex).toString());
        }
        return true;
    }

    // Values of the sparse array in key order, or null for a null array
    public static <C> List<C> asList(SparseArray<C> sparseArray) {
        if (sparseArray == null)
            return null;
        // Keys with gaps are dropped: {0:A,2:C} gives [A,C].
        List<C> arrayList = new ArrayList<C>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++)
            arrayList.add(sparseArray.valueAt(i));
        return arrayList;
    }

    // Sparse array keyed by list index, or null for a null list
    public static <C> SparseArray<C> asSparseArray(List<C> list) {
        if (list == null)
            return null;
        // Keys are appended in ascending order: [A,C] gives {0:A,1:C}, so a round trip through
        // asList renumbers the slots from zero.
        SparseArray<C> array = new SparseArray<C>(list.size());
        for (int i = 0; i < list.size(); i++)
            array.append(i, list.get(i));
        return array;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() { }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflates fr_upload3 into the activity's container; the fragment holds no state.
            View rootView = inflater.inflate(R.layout.fr_upload3, container, false);
            return rootView;
        }
    }
    /**
     * Grid adapter over _imageList; getView binds the same per-slot state as addImage, and
     * notifyDataSetChanged also refreshes the title count.
     */
    public class GridAdapter extends BaseAdapter {
        private int _layout = R.layout.grid_upload3;
        public GridAdapter() {
            _imageList = new Vector<Uri>();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // The current picture count is formatted into the upload3 title string.
            setTitle(String.format(getString(R.string.upload3), _imageList.size()));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ImageHolder holder;
            // Views are reused through their tag, so a recycled view keeps its holder.
            if(convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(_layout, parent, false);
                holder = new ImageHolder();
                holder.imageView  = (ImageView  ) convertView.findViewById(R.id.ivImage);
                holder.progressBar= (ProgressBar) convertView.findViewById(R.id.pbImage);
                holder.uploadedView      = (ImageView  ) convertView.findViewById(R.id.ivUploaded);
                holder.btnRetry   = (ImageButton) convertView.findViewById(R.id.ibtRetry);
                convertView.setTag(holder);
            } else {
                holder = (ImageHolder) convertView.getTag();
            }
            holder.imageView.setImageResource(getResources().getColor(android.R.color.transparent));
            holder.progressBar.setVisibility(!uploading.get(position) ? View.GONE : View.VISIBLE);
            holder.uploadedView     .setVisibility( uploaded.get(position) ? View.VISIBLE : View.GONE);
            // Starts an upload only for an idle picture, so rebinding a view does not upload it
            // twice.
            uploadPicture(position, holder);
            holder.btnRetry   .setVisibility((!uploadedKo.get(position) || holder.progressBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            holder.btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadedKo.set(position, false);
                    uploadPicture(position, holder);
                }
            });
            try {
                if (_imageList.get(position).toString().startsWith("http")) {
                    _app.downloadImage(_imageList.get(position).toString(), holder);
                    // This overrides the retry visibility set above: hidden for http pictures.
                    holder.btnRetry.setVisibility(View.GONE);
                } else {
                    InputStream ins = (_imageList.get(position).toString().startsWith(getAppBaseFolder()) ? new FileInputStream(new File(_imageList.get(position).toString())) : getContentResolver().openInputStream(_imageList.get(position)));
                    holder.imageView.setImageBitmap(BitmapFactory.decodeStream(ins));
                    // Shown for local pictures, overriding the visibility set above.
                    holder.btnRetry.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public final int getCount() {
            // The count follows _imageList; the flag vectors must be at least as long for
            // getView's lookups.
            return _imageList.size();
        }

        @Override
        public final Object getItem(int position) {
            return _imageList.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }
    }
}

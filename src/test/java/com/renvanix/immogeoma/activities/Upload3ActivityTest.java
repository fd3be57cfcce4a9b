/*
 * Exercises the third upload screen, where the pictures of offer 2 are added, uploaded, shown,
 * retried, reordered and deleted. Each test opens the screen for an offer that already has one
 * server picture, p3, in slot 0. tapAdd() presses add and records the picker intent in _chooser,
 * and answer() then replies to that same intent, so the two are always called in that order.
 * Results are checked through the slots' visible views, the shown bitmap's size, and the picture
 * list the backend stores, in which uploaded pictures appear as u1 and so on.
 */
package com.renvanix.immogeoma.activities;

import static com.renvanix.immogeoma.Screens.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;
import com.renvanix.immogeoma.server.TestBackend;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Step 3 of the wizard: pictures from the gallery or the camera, prepared, uploaded, served back,
 * retried, made main, deleted. Robolectric's (legacy) graphics keep pictures' sizes, not pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class Upload3ActivityTest {

	private Upload3Activity _step;
	/**
	 * Set by tapAdd and read by answer and receiveResult; a reply sent with no prior tapAdd has no
	 * intent to answer.
	 */
	private Intent _chooser;

	@Before
	public void setUp() throws Exception {
		TestBackend.fresh();
		Upload1ActivityTest.logIn("karim.bennani@example.ma", "Maarif2024");
		open();
		// Slot 0 holds the picture the offer already has, so setup waits for it before any test
		// adds more.
		await(() -> slot(0).isShown());
	}

	private void open() {
		// The offer id travels as a string extra; type and operation are passed as step 2 would.
		_step = Robolectric.buildActivity(Upload3Activity.class, new Intent().putExtra("offerId", "2")
				.putExtra("type", "apartment").putExtra("operation", "rent")).setup().get();
	}

	/** Writes a real JPEG picture, with an EXIF orientation, to the file. */
	private static File picture(File file, int width, int height, int orientation) throws Exception {
		final FileOutputStream out = new FileOutputStream(file);
		// A real JPEG is written first, because ExifInterface can only rewrite tags in an existing
		// file.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		final ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	private static File picture(int width, int height) throws Exception {
		// Created in the app's cache directory, so the screen can open it through a file Uri.
		return picture(File.createTempFile("picture", ".jpg", RuntimeEnvironment.getApplication().getCacheDir()),
				width, height, ExifInterface.ORIENTATION_NORMAL);
	}

	private View slot(int i) {
		// The screen's ids array maps a slot index to the view id of that slot.
		return _step.findViewById(_step.ids[i]);
	}

	private boolean shown(int slot, int id) {
		return slot(slot).findViewById(id).isShown();
	}

	/** The size of the picture the slot shows. */
	private String shownPicture(int slot) {
		// Assumes the slot's ImageView holds a BitmapDrawable; any other drawable makes this cast
		// throw.
		final Bitmap b = ((BitmapDrawable) ((ImageView) slot(slot).findViewById(R.id.ivImage)).getDrawable())
				.getBitmap();
		return b.getWidth() + "x" + b.getHeight();
	}

	/** Taps "add"; gives the file the camera is asked to write, or null if no picker opens. */
	private File tapAdd() {
		// Targeting 30 while the picker starts: the camera's file:// output then skips the media
		// scanner, which Robolectric lacks.
		final ApplicationInfo app = _step.getApplicationInfo();
		// The original target is saved and restored right after the click, so only the picker's
		// start sees the raised value.
		final int target = app.targetSdkVersion;
		app.targetSdkVersion = Build.VERSION_CODES.R;
		_step.findViewById(R.id.ibtUpload3AddPhoto).performClick();
		app.targetSdkVersion = target;
		// getNextStartedActivity consumes the intent; it is null when add starts nothing, as with
		// ten pictures.
		_chooser = shadowOf(_step).getNextStartedActivity();
		if (_chooser == null) {
			return null;
		}
		// The first initial intent of the chooser is taken as the camera's, and its EXTRA_OUTPUT
		// Uri gives the file path.
		final Intent camera = (Intent) _chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		return new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	/** The gallery answers with a picture, or the camera (gallery null) with no data. */
	private void answer(File gallery) {
		// A null data intent is how the camera's reply is told apart from the gallery's.
		shadowOf(_step).receiveResult(_chooser, Activity.RESULT_OK,
				gallery == null ? null : new Intent().setData(Uri.fromFile(gallery)));
	}

	private String serverPictures() {
		// Quotes are stripped, so the stored array reads as [p3,u1].
		return TestBackend.offer(2).optJSONArray("pictures").toString().replace("\"", "");
	}

	private void menu(int slot, int item) {
		// The context menu is opened on the slot first, so the selected item applies to that slot.
		_step.openContextMenu(slot(slot));
		_step.onContextItemSelected(new RoboMenuItem(item));
	}

	@Test
	public void pictureIsUploadedWithProgressAndTickThenMadeMainAndTheOtherDeleted() throws Exception {
		tapAdd();
		// The 3000x1500 picture is halved to 1500x750, and since 1500 is still above 1024 it is
		// halved again to 750x375.
		answer(picture(3000, 1500));
		// Just after the answer, the upload is in flight: progress is shown and the tick is not.
		assertTrue(shown(1, R.id.pbImage) && !shown(1, R.id.ivUploaded));
		// The tick comes with the upload, the picture (and the progress's end) with its download.
		await(() -> shown(1, R.id.ivUploaded) && !shown(1, R.id.pbImage));
		assertFalse(shown(1, R.id.ibtRetry));
		assertEquals("[p3,u1]", serverPictures());
		// Sent scaled down until no side is above 1024.
		assertEquals("750x375", shownPicture(1));

		// Making slot 1 main moves u1 ahead of p3 on the server, and slot 0 then shows the
		// uploaded 750x375 picture.
		menu(1, R.id.action_main_photo);
		await(() -> serverPictures().equals("[u1,p3]") && shownPicture(0).equals("750x375"));
		// Slot 1 now holds p3, so deleting it leaves only u1.
		menu(1, R.id.action_delete_photo);
		await(() -> !slot(1).isShown());
		assertEquals("[u1]", serverPictures());
	}

	@Test
	public void cameraPictureIsTurnedUprightAndNoPictureIsRefused() throws Exception {
		// The camera's file is deleted before the empty reply, so there is no picture: an alert is
		// shown and no slot is added.
		tapAdd().delete();
		answer(null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(slot(1).isShown());

		final File camera = tapAdd();
		// The 300x200 picture with a 90° EXIF turn is expected to be shown as 200x300, its sides
		// swapped.
		picture(camera, 300, 200, ExifInterface.ORIENTATION_ROTATE_90);
		answer(null);
		await(() -> shown(1, R.id.ivUploaded) && !shown(1, R.id.pbImage));
		assertEquals("200x300", shownPicture(1));
	}

	@Test
	public void galleryPictureWithNoMediaRowIsUploaded() throws Exception {
		// The picture opens, but the media store has no row for it.
		final Uri uri = Uri.parse("content://media/external/images/media/77");
		// The bytes are read once and a new stream is made for each open, so the screen may read
		// the Uri more than once.
		final byte[] jpeg = Files.readAllBytes(picture(300, 200).toPath());
		shadowOf(_step.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
		tapAdd();
		shadowOf(_step).receiveResult(_chooser, Activity.RESULT_OK, new Intent().setData(uri));
		await(() -> shown(1, R.id.ivUploaded) && !shown(1, R.id.pbImage));
		assertEquals("[p3,u1]", serverPictures());
	}

	@Test
	public void failedUploadShowsRetryAndTheRetryUploads() throws Exception {
		// A stale password makes the upload fail, which shows only the retry button in the slot.
		ImmogeoMobileApp.getInstance().setPassword("Stale");
		tapAdd();
		answer(picture(300, 200));
		await(() -> shown(1, R.id.ibtRetry));
		assertFalse(shown(1, R.id.ivUploaded) || shown(1, R.id.pbImage));

		ImmogeoMobileApp.getInstance().setPassword("Maarif2024");
		slot(1).findViewById(R.id.ibtRetry).performClick();
		// Progress comes back at once on retry, before the upload's reply.
		assertTrue(shown(1, R.id.pbImage));
		await(() -> shown(1, R.id.ivUploaded) && !shown(1, R.id.pbImage));
		assertFalse(shown(1, R.id.ibtRetry));
		assertEquals("[p3,u1]", serverPictures());
	}

	@Test
	public void aFailedPictureStaysWhenAnotherIsMadeMainAndIsSentAgain() throws Exception {
		ImmogeoMobileApp.getInstance().setPassword("Stale");
		tapAdd();
		answer(picture(300, 200));
		await(() -> shown(1, R.id.ibtRetry));
		ImmogeoMobileApp.getInstance().setPassword("Maarif2024");
		// Slot 0 is already first, so the order stays [p3,u1], while the picture that failed is
		// still sent again and gets its tick.
		menu(0, R.id.action_main_photo);
		await(() -> shown(1, R.id.ivUploaded));
		assertEquals("[p3,u1]", serverPictures());
	}

	@Test
	public void picturesDownloadedOutOfOrderStayInTheirSlots() throws Exception {
		// Writes p1 before p3 in the backend, and the screen is opened again so the list is read
		// afresh.
		TestBackend.offer(2).put("pictures", new JSONArray("[p1,p3]"));
		// p3 is kept from the first opening, so it is ready before p1.
		open();
		await(() -> slot(0).isShown() && slot(1).isShown());
		// Slot 0 must show p1's file even though p3, already on the phone, finished first.
		slot(0).performClick();
		// The detail shows the downloaded file of the tapped slot's picture.
		assertEquals(ImmogeoMobileApp.getInstance().getPathForImage(_step._imageUrlList.get(0)),
				ReflectionHelpers.getField(_step._ivDetail, "mUri").toString());
	}

	@Test
	public void tenPicturesLeaveNoRoomToAdd() throws Exception {
		// Nine existing pictures plus the one added below make ten, filling slots 0 to 9.
		TestBackend.offer(2).put("pictures", new JSONArray("[p1,p2,p3,p4,p5,p6,p7,p8,p9]"));
		open();
		await(() -> slot(8).isShown());
		tapAdd();
		answer(picture(300, 200));
		await(() -> shown(9, R.id.ivUploaded));
		assertTrue(_step.findViewById(R.id.ibtUpload3AddPhoto).isShown());
		// The add button stays visible, but with ten pictures it starts no picker, so tapAdd gives
		// null.
		assertNull(tapAdd());
	}
}

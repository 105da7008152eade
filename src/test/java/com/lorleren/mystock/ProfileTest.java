/*
 * Tests the own-profile screen, a five-row list whose rows 0, 2, 3 and 4 open the avatar picker,
 * the gender menu, the area wheels and the description editor. It checks that the edits reach the
 * server and show again when the screen is reopened. A Gallery content provider built under the
 * media authority serves a fixed list of files as the device's pictures. This lets the avatar flow
 * run through ImageReviewActivity and ImageUploadActivity to a real upload. Helpers open the
 * profile, click a row by position, and hand a finished screen's result to its caller.
 */
package com.lorleren.mystock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorleren.component.UserSettingAdapter;
import com.lorleren.component.WheelView.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/** The own profile (UserSettingActivity) with its gender, area, description and avatar. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Fixed picture bytes; the avatar test compares the file the server serves with them byte for
	 * byte.
	 */
	static final byte[] PNG = Base64.decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

	final AppDriver driver = new AppDriver();

	/** Logs a new phone account in and opens its profile as the player page does (extra "UID"). */
	Activity openOwnProfile(String phone, String nick) {
		String pw = AppDriver.registerAccount(phone, nick);
		driver.loginAs(phone, pw);
		return openProfile();
	}

	Activity openProfile() {
		Activity a = driver.start(new Intent(RuntimeEnvironment.getApplication(), UserSettingActivity.class)
				.putExtra("UID", StockApplication.uid));
		final ListView rows = (ListView) a.findViewById(R.id.lv_setting);
		// The screen counts as ready once the list has laid out its five rows.
		AppDriver.waitFor(() -> rows.getChildCount() == 5);
		return a;
	}

	static void clickRow(Activity profile, int position) {
		ListView rows = (ListView) profile.findViewById(R.id.lv_setting);
		// getChildAt counts laid-out children, so the position matches a row only while the list
		// starts at its first row. The click goes to the inner ll_item.
		rows.getChildAt(position).findViewById(R.id.ll_item).performClick();
		AppDriver.idle(10);
	}

	/** Hands a finished screen's result to the screen that started it for a result, as Android does. */
	static void returnResult(Activity finished, Activity caller) {
		// The screen must already have called finish, or there is no result to hand over.
		assertTrue(finished.isFinishing());
		// The finished screen's own start intent tells Robolectric which startActivityForResult
		// call the result answers.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		AppDriver.idle(10);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void editGenderAreaAndDescriptionSavesThemOnTheServer() {
		Activity profile = openOwnProfile("13400001001", "profile1");
		// The other gender than the one shown: rows 男 (false) and 女 (true)
		String gender = AppDriver.texts(profile).contains("女") ? "男" : "女";

		// Row 2 opens the gender menu as a dialog.
		clickRow(profile, 2);
		Dialog genderMenu = ShadowDialog.getLatestDialog();
		ListView genders = (ListView) genderMenu.findViewById(R.id.lv_menu);
		// Lets the menu's list lay out its children before getChildAt reads them.
		AppDriver.idle(100);
		genders.getChildAt(gender.equals("男") ? 0 : 1).findViewById(R.id.tv_genderItemText).performClick();
		AppDriver.idle(10);

		// Row 3 opens the area wheels; positions 2, 1 and 1 are expected to read 广东 深圳 南山区 once
		// confirmed.
		clickRow(profile, 3);
		Dialog area = ShadowDialog.getLatestDialog();
		((WheelView) area.findViewById(R.id.wv_prov)).setCurrentItem(2);
		((WheelView) area.findViewById(R.id.wv_city)).setCurrentItem(1);
		((WheelView) area.findViewById(R.id.wv_area)).setCurrentItem(1);
		area.findViewById(R.id.ll_ok).performClick();
		AppDriver.idle(10);

		// Row 4 starts the description editor as its own screen.
		clickRow(profile, 4);
		Activity edit = driver.followStarted();
		// 401 letters are 201 words (two letters make one): over the limit, not saved
		type(edit, R.id.et_input, new String(new char[401]).replace("\0", "a"));
		AppDriver.idle(10);
		// 401 letters count as 200.5 words, shown rounded up as 201.
		assertEquals("201", ((TextView) edit.findViewById(R.id.tv_textCount)).getText().toString());
		edit.findViewById(R.id.ll_save).performClick();
		assertEquals("输入的内容超过最大字数", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		type(edit, R.id.et_input, "长线价值投资");
		edit.findViewById(R.id.ll_save).performClick();
		// The accepted save finishes the editor, and its result updates the profile's description
		// row.
		returnResult(edit, profile);

		List<String> shown = AppDriver.texts(profile);
		// The shown texts are the assertion's message, so a failure prints what the screen held.
		assertTrue(shown.toString(), shown.contains(gender) && shown.contains("广东 深圳 南山区") && shown.contains("长线价值投资"));
		// Leaving the profile takes time to complete; the wait covers it. Afterwards the app's
		// login user already carries the new description.
		profile.findViewById(R.id.ll_back).performClick();
		final Activity saving = profile;
		AppDriver.waitFor(() -> saving.isFinishing());
		assertEquals("长线价值投资", ((StockApplication) profile.getApplication()).getLoginUser().getDesc());

		// Opened again, the profile comes from the server.
		shown = AppDriver.texts(openProfile());
		// The reopened screen loads from the server, so the values shown are the saved ones.
		assertTrue(shown.toString(), shown.contains(gender) && shown.contains("广东 深圳 南山区") && shown.contains("长线价值投资"));
	}

	/** The device's pictures, as the media store lists them: image id -> file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Path by image id: id n is files[n-1]. The test sets it before the provider is built.
		 */
		static String[] files;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor's columns are whatever the caller asks for.
			MatrixCursor c = new MatrixCursor(projection);
			// Only URIs under the internal images or thumbnails URI get rows; any other URI gets
			// an empty cursor.
			if (!uri.toString().startsWith(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI.toString())
					&& !uri.toString().startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString()))
				return c;
			for (int id = 1; id <= files.length; id++) {
				// With selection args only the id equal to args[0] is returned, so a lookup by id
				// gives that one row; without args every file is listed.
				if (args != null && !args[0].equals(String.valueOf(id)))
					continue;
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					row[i] = projection[i].equals(MediaStore.Images.Thumbnails.IMAGE_ID) ? (Object) id : files[id - 1];
				c.addRow(row);
			}
			return c;
		}

		/**
		 * The remaining provider methods do nothing; only queries matter here.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static File file(String name, byte[] content) throws IOException {
		// Placed in the app's files directory. With null content nothing is written, so the path
		// names a file that does not exist.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		if (content != null) {
			FileOutputStream out = new FileOutputStream(f);
			out.write(content);
			out.close();
		}
		return f;
	}

	/** Picks picture n (1-based) in ImageReviewActivity and submits it in ImageUploadActivity. */
	Activity upload(Activity review, int n) {
		final ViewGroup grid = (ViewGroup) review.findViewById(R.id.gv_selected);
		// The grid shows one cell per gallery file; waiting for all of them means the list has
		// loaded.
		AppDriver.waitFor(() -> grid.getChildCount() == Gallery.files.length);
		grid.getChildAt(n - 1).performClick();
		AppDriver.idle(10);
		Activity upload = driver.followStarted();
		// Reset and then wait for a non-null toast, so the toast the caller reads is this submit's
		// answer.
		ShadowToast.reset();
		upload.findViewById(R.id.ll_submit).performClick();
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return upload;
	}

	@Test
	public void uploadedAvatarIsServedAndShown() throws IOException {
		// Three pictures in this order: a missing file, a text file and the real picture bytes.
		Gallery.files = new String[] { file("gone.png", null).getPath(), file("notes.txt", "abc".getBytes()).getPath(),
				file("me.png", PNG).getPath() };
		// Built under the media authority, which MediaStore URIs use, so the app's picture queries
		// reach Gallery.
		Robolectric.buildContentProvider(Gallery.class).create("media");
		Activity profile = openOwnProfile("13400001002", "profile2");
		// Row 0 starts the picture grid.
		clickRow(profile, 0);
		Activity review = driver.followStarted();

		// A picture removed since the list was made cannot be read; the screen stays for another try.
		Activity upload = upload(review, 1);
		assertEquals("读取文件失败", ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());
		// Back returns to the grid for the next pick.
		upload.findViewById(R.id.ll_back).performClick();
		// A file that is no picture is refused by the server.
		upload = upload(review, 2);
		assertEquals("上传头像失败", ShadowToast.getTextOfLatestToast());
		upload.findViewById(R.id.ll_back).performClick();

		upload = upload(review, 3);
		assertEquals("上传头像成功", ShadowToast.getTextOfLatestToast());
		// Results go back in start order: the upload to the grid, then the grid to the profile.
		returnResult(upload, review);
		returnResult(review, profile);
		final UserSettingAdapter rows = (UserSettingAdapter) ((ListView) profile.findViewById(R.id.lv_setting)).getAdapter();
		final String face = "/imagecenter/face/" + StockApplication.uid + ".jpg";
		// String.valueOf turns a still-null picture address into "null", so the wait keeps polling
		// instead of throwing.
		AppDriver.waitFor(() -> String.valueOf(rows.getUser().getUserPicSrc()).contains(face));

		InputStream in = new URL(System.getProperty("stockapp.server") + face).openStream();
		// Fetched from the server and compared with PNG, which proves the stored bytes are the
		// uploaded ones.
		assertArrayEquals(PNG, readAll(in));
	}

	static byte[] readAll(InputStream in) throws IOException {
		// Reads the stream to its end with the server package's helper.
		return standin.StandInServer.readAll(in);
	}
}

package org.velritor.lime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.os.Vibrator;
import android.print.*;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** CNativeFunctions and CapturePhotoUtils as the game calls them; Robolectric plays the system. */
@RunWith(RobolectricTestRunner.class)
public class NativeFunctionsTest
{
	static final String FILES = "com.rensavo.jigsawworld.fileprovider";
	ActivityController<GameActivity> app;
	GameActivity activity;

	@Before
	public void start()
	{
		// a new process: no callback yet, and no roots the provider cached for another data dir
		CNativeFunctions.setHaxeCB(null);
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		app = Game.start();
		activity = app.get();
		CNativeFunctions.setHaxeCB(Game.callback());
	}

	/** A JPEG with this EXIF orientation. */
	static byte[] jpeg(int w, int h, int orientation) throws Exception
	{
		File file = File.createTempFile("photo", ".jpg");
		try (OutputStream out = new FileOutputStream(file)) { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
		ExifInterface exif = new ExifInterface(file);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
		exif.saveAttributes();
		return Files.readAllBytes(file.toPath());
	}

	static String b64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.DEFAULT); }

	byte[] read(Uri uri) throws Exception
	{
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	Intent started(int requestCode)
	{
		idle();
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		return next.intent;
	}

	Intent chosen()
	{
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The answer is a Base64 JPEG of this size, and the size. */
	static void assertImage(Object[] answer, int w, int h)
	{
		byte[] jpg = Base64.decode((String) answer[0], Base64.DEFAULT);
		Bitmap bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		assertArrayEquals(new Object[] {w, h, w, h}, new Object[] {answer[1], answer[2], bmp.getWidth(), bmp.getHeight()});
	}

	/** A gallery's answer: the content Uri of these bytes. */
	Intent picked(byte[] bytes) throws Exception
	{
		File file = File.createTempFile("picked", ".jpg", activity.getCacheDir());
		Files.write(file.toPath(), bytes);
		return new Intent().setData(FileProvider.getUriForFile(activity, FILES, file));
	}

	/** The game functions called so far, in order, once text fields lost their focus. */
	static List<String> notices()
	{
		Game.await("onRemoveFocusFromTextFields");
		List<String> names = new ArrayList<String>();
		for (Lime.Call call : Lime.calls())
			if (call.name.equals("callObjectFunction"))
				names.add((String) ((Object[]) call.args[2])[1]);
		return names;
	}

	@Test
	public void photoFromGallery() throws Exception
	{
		CNativeFunctions.getImageFromGallery(200);
		Intent chooser = started(5000);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked(jpeg(400, 300, 6)));
		assertImage(Game.await("onImageGotFromGallery"), 150, 200);

		CNativeFunctions.getImageFromGallery(200);
		shadowOf(activity).receiveResult(started(5000), Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Object[] {"CanceledByUser"}, Game.await("onImgFailedToGetFromGallery"));
		Lime.clear();
		CNativeFunctions.getImageFromGallery(200);
		shadowOf(activity).receiveResult(started(5000), Activity.RESULT_OK, picked("no image".getBytes()));
		assertArrayEquals(new Object[] {"FileNotFound"}, Game.await("onImgFailedToGetFromGallery"));
	}

	@Test
	public void photoFromCamera() throws Exception
	{
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = camera.activityInfo.name = "test.camera";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		CNativeFunctions.getImageFromCamera(200);
		Intent capture = started(5020);
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(FILES, output.getAuthority());
		assertTrue(output.getLastPathSegment().startsWith("JPEG_") && new File(activity.getExternalFilesDir("Pictures"), output.getLastPathSegment()).exists());
		try (OutputStream out = activity.getContentResolver().openOutputStream(output)) { out.write(jpeg(400, 300, 6)); }
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertImage(Game.await("onImageGotFromCamera"), 150, 200);

		CNativeFunctions.getImageFromCamera(200);
		shadowOf(activity).receiveResult(started(5020), Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Object[] {"CanceledByUser"}, Game.await("onImgFailedToGetFromCamera"));
	}

	@Test
	public void saveToGallery() throws Exception
	{
		CNativeFunctions.saveImageToGallery(b64(jpeg(120, 80, 1)), "Puzzle", "My puzzle");
		assertArrayEquals(new Object[] {}, Game.await("onImgSavedToGallerySuccess"));
		CNativeFunctions.saveImageToGallery(b64("no image".getBytes()), "Puzzle", "My puzzle");
		assertArrayEquals(new Object[] {"ImageNotSaved"}, Game.await("onImgSavedToGalleryFailed"));
	}

	/** Newer platforms give no thumbnail of a saved photo. */
	@Implements(MediaStore.Images.Thumbnails.class)
	public static class NoThumbnails
	{
		@Implementation
		protected static Bitmap getThumbnail(ContentResolver cr, long id, int kind, BitmapFactory.Options options)
		{
			return null;
		}
	}

	@Test
	@Config(shadows = NoThumbnails.class)
	public void photoSavedWithoutAThumbnailStays() throws Exception
	{
		CNativeFunctions.saveImageToGallery(b64(jpeg(120, 80, 1)), "Puzzle", "My puzzle");
		assertArrayEquals(new Object[] {}, Game.await("onImgSavedToGallerySuccess"));
		assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());
	}

	@Test
	public void share() throws Exception
	{
		CNativeFunctions.shareLinkToApps("https://example.org/p");
		assertEquals("https://example.org/p", chosen().getStringExtra(Intent.EXTRA_TEXT));

		byte[] gif = "GIF89a-test".getBytes();
		CNativeFunctions.shareGifToApps(b64(gif));
		Intent send = chosen();
		assertEquals("image/gif", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(FILES, stream.getAuthority());
		assertArrayEquals(gif, read(stream));

		CNativeFunctions.shareImageToApps(b64(jpeg(120, 80, 1)));
		stream = chosen().getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(MediaStore.AUTHORITY, stream.getAuthority());
		assertEquals(120, BitmapFactory.decodeStream(new ByteArrayInputStream(read(stream))).getWidth());

		CNativeFunctions.shareImageToApps(b64("no image".getBytes()));
		assertArrayEquals(new Object[] {"ImageNotSaved"}, Game.await("onShareRequestFailed"));
	}

	@Test
	public void print() throws Exception
	{
		// the print system: keeps each job
		List<Object[]> printJobs = new ArrayList<Object[]>();
		ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class, (IPrintManager) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
				if (method.getName().equals("print"))
					printJobs.add(args);
				return null;
			}));
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
		// as on a device, the activity is its context's outer context (PrintManager needs it)
		ReflectionHelpers.callInstanceMethod(activity.getBaseContext(), "setOuterContext", ReflectionHelpers.ClassParameter.from(Context.class, activity));
		CNativeFunctions.printImage("Puzzle 7", b64(jpeg(120, 80, 1)));
		idle();
		assertEquals("Puzzle 7", printJobs.get(0)[0]);
		assertFalse(((PrintAttributes) printJobs.get(0)[2]).getMediaSize().isPortrait());
	}

	@Test
	public void storagePermission()
	{
		CNativeFunctions.requestStoragePermission();
		Game.await("onRequestWriteStoragePermissionSuccess");
		Lime.clear();
		String[] asked = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
		activity.onRequestPermissionsResult(32, asked, new int[] {PackageManager.PERMISSION_GRANTED});
		Game.await("onRequestWriteStoragePermissionSuccess");
		activity.onRequestPermissionsResult(32, asked, new int[] {PackageManager.PERMISSION_DENIED});
		assertArrayEquals(new Object[] {"UserNotGranted"}, Game.await("onRequestWriteStoragePermissionFailed"));
		Lime.clear();
		activity.onRequestPermissionsResult(32, asked, new int[] {});
		assertArrayEquals(new Object[] {"UserNotGranted"}, Game.await("onRequestWriteStoragePermissionFailed"));
	}

	@Test
	public void keyboardAndPauseNotices()
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		CNativeFunctions.showSoftKeyboard(true);
		idle();
		assertTrue(CNativeFunctions.isKeyboardOpen() && shadowOf(imm).isSoftInputVisible());
		CNativeFunctions.showSoftKeyboard(false);
		idle();
		assertFalse(CNativeFunctions.isKeyboardOpen() || shadowOf(imm).isSoftInputVisible());

		CNativeFunctions.showSoftKeyboard(true);
		idle();
		Lime.clear();
		app.pause();
		assertFalse(CNativeFunctions.isKeyboardOpen() || shadowOf(imm).isSoftInputVisible());
		assertEquals(Arrays.asList("onPauseActivity", "onRemoveFocusFromTextFields"), notices());
		Lime.clear();
		app.resume();
		assertEquals(Arrays.asList("onResumeActivity", "onRemoveFocusFromTextFields"), notices());
		Lime.clear();
		app.pause();
		notices();
		Lime.clear();
		app.stop();
		assertEquals(Arrays.asList("onRemoveFocusFromTextFields"), notices());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void device() throws Exception
	{
		CNativeFunctions.vibrate(300);
		idle();
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		CNativeFunctions.minimizeApp();
		idle();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME) && home.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK);

		assertEquals(2.0f, CNativeFunctions.getDisplayDensity(), 0);
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("X1");
		assertEquals("Make: Acme Model: X1 OS:15", CNativeFunctions.getDeviceMakeModelAndOS());

		Debug.MemoryInfo memory = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memory);
		assertEquals(memory.getTotalPss() / 1024, CNativeFunctions.getUsedSysMemMB());
		CNativeFunctions.printUsedSysMemMB();

		byte[] certificate = {1, 2, 3};
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature(certificate)};
		CNativeFunctions.outputHashKeyToDebugConsole();
		CNativeFunctions.outputFullFilepathToDebugConsole(Files.write(File.createTempFile("bin", "").toPath(), new byte[42]).toString());
		String logged = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("trace"))
			logged += item.msg + "|";
		String hash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(certificate), Base64.DEFAULT);
		assertTrue(logged.contains("|App Keyhash is: " + hash + "|length: 42|"));
		assertTrue(logged.contains(String.format("|App Memory: Pss=%.2f MB", memory.getTotalPss() / 1024.0)));

		assertEquals("Haxe Stack trace: boom", assertThrows(Exception.class, () -> CNativeFunctions.forceCrashWithOutput("boom")).getMessage());
	}

	@Test
	public void safeAreaIsTheWholeLaidOutView()
	{
		MainView view = GameActivity.getMainView();
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		assertEquals("0,0," + view.getWidth() + "," + view.getHeight(), CNativeFunctions.getSafeAreaRect());
	}

	@Test
	public void aDisplayCutoutShrinksTheSafeAreaByItsSafeInsets()
	{
		MainView view = GameActivity.getMainView();
		DisplayCutout cutout = new DisplayCutout(Insets.of(10, 80, 20, 30), null, null, null, null);
		activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
		assertEquals("10,80," + (view.getWidth() - 30) + "," + (view.getHeight() - 110), CNativeFunctions.getSafeAreaRect());
	}

	@Test
	public void reviewDialog()
	{
		CNativeFunctions.requestReviewGameDlg();
		idle();
		assertEquals(1, ShadowLog.getLogsForTag("review").size());
	}
}

/*
 * Connects a Haxe app to Android services: picking and capturing photos, saving, sharing and
 * printing images, the soft keyboard, vibration, storage permission, the in-app review dialog, and
 * memory and device diagnostics. Most public static entry points hop onto the UI thread with
 * runOnUiThread and then run a matching _onMainThread method. Results and failures go back to Haxe
 * through the shared static m_Callback, which is given a function name and, usually, a reason
 * string. Image requests happen in two phases: a getImageFrom... call stores m_nMaxBitmapWid (and,
 * for the camera, m_szCurrentPhotoPath) and starts an activity, then onActivityResult routes by
 * request code to a manage... method that orients, downsizes and JPEG-encodes the bitmap and
 * returns it as Base64. setHaxeCB must run first, because almost every path returns silently while
 * m_Callback is null.
 */
package org.velritor.lime;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.velritor.extension.Extension;

/**
 * Lifecycle overrides run on the Extension instance, while the Haxe-facing API is static, so the
 * two sides share state only through the static fields below.
 */
class CNativeFunctions extends Extension 
{
	/**
	 * Assigned only by setHaxeCB. Static fields start out null again after the process restarts,
	 * so every reporting path checks this first.
	 */
	public static HaxeObject m_Callback; // This is our link into the haxe app
    public static String m_szSafeArea;
    /**
     * Created in onCreate and used by the static review methods, so a review request is valid only
     * after onCreate has run.
     */
    public static ReviewManager m_RevManager;
    
	@Override
	public void onCreate(Bundle savedInstanceState, Activity a)
	{
        // Created once per activity creation and stored statically so static code can reach it
        // without an instance.
        m_RevManager = ReviewManagerFactory.create(mainContext);
    }
    
	@Override
    public void onBackButton()
    {
        Log.i("trace","CNativeFunctions.OnBackButton - " +  Thread.currentThread().getName());
        CBackButton.onBackButton(); //Just forward this on as I want to keep all the back button code generic to both iOS and Android
    }
    

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        // This method returns true on every path, including unknown request codes, so each result
        // is reported as handled.
        Log.i("trace","CNativeFunctions.onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode +  " - " +  Thread.currentThread().getName());
        
        // With no callback there is nobody to tell about the result, so the result is dropped
        // without any processing.
        if (m_Callback == null )
        {
            Log.d("trace", "onActivityResult haxe callback is null! Probably the game ran out of memory and restarted.");
            return true;
        }
        
		// For the camera, the photo was written to the file passed through EXTRA_OUTPUT, so
		// managePhotoFromCamera reads m_szCurrentPhotoPath rather than the contents of data.
		if(requestCode == CAMERA_RESULT_CODE)
		{
            try
            {
                // Cancel and other non-OK codes give different reasons. For example, resultCode 0
                // gives "CanceledByUser", and any code other than 0 or -1 gives "UnknownError".
                if(resultCode == Activity.RESULT_CANCELED)
                {
                
                    m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromCamera", "CanceledByUser");
                    return true;
                }

                if (resultCode != Activity.RESULT_OK) 
                {
                    m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromCamera", "UnknownError");
                    return true;
                }


                // Any exception thrown while the photo is processed falls into the catch below and
                // is reported as "UnknownError".
                managePhotoFromCamera(data);
            }
			catch(Exception | OutOfMemoryError e)
			{ // like NPE, OutOfMemory, io.FileNotFound, etc. 
            
                Log.d("trace", "onImgFailedToGetFromCamera UnknownError "  + e);
                
                if (m_Callback != null)
                {
                    m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromCamera", "UnknownError");
                }
				return true;
			}
            finally
            {
                // The captured file was only needed for this result.
                if (m_szCurrentPhotoPath != null)
                    new File(m_szCurrentPhotoPath).delete();
            }
		}
		else if(requestCode == PICKFILE_RESULT_CODE)
		{
            try{
                // The gallery branch uses the same rule: 0 means "CanceledByUser", anything other
                // than -1 means "UnknownError", and -1 continues to decoding.
                if (resultCode== Activity.RESULT_CANCELED) 
                {
                    m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "CanceledByUser");
                    return true;
                }
            
            
                if (resultCode != Activity.RESULT_OK) 
                {
                    m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "UnknownError");
                    return true;
                    
                }
                         
                // data.getData() holds the content URI of the chosen image. managePhotoFromGallery
                // reports its own failures, so only exceptions that escape it reach the catch.
                managePhotoFromGallery(data);
            }
            catch (Exception e) 
            {
                // This catch has no return and falls through to the final return true, which gives
                // the same outcome as the camera branch.
                Log.i("trace", "onImgFailedToGetFromGallery UnknownError "  + e);
                
                if (m_Callback != null)
                {
                    m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "UnknownError");
                }
            }
		}
        
		return true;
	}
    
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
        // The base handler runs first, even when there is no callback to notify.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (m_Callback == null) return;
        
		Log.i("trace", "onRequestPermissionsResult called, request code: " + requestCode);
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE)
        {
            Log.i("trace", "request code is for REQUEST_WRITE_EXTERNAL_STORAGE");
            
            // An empty grantResults array, as happens when the request is interrupted, counts as a
            // failure, just like a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
            {
                Log.i("trace", "permission sucess");
                m_Callback.call0_safe(mainView, "CNativeFunctions", "onRequestWriteStoragePermissionSuccess");
            }
            else
            {
                Log.i("trace", "permission fail");
                m_Callback.call1_safe(mainView, "CNativeFunctions", "onRequestWriteStoragePermissionFailed", "UserNotGranted");
            }
        }
    }
    
	@Override
    public void onPause()
    {
        if (m_Callback == null) return;
        
		// The keyboard is hidden and the flag is cleared before Haxe is notified, so
		// isKeyboardOpen already reports false when onPauseActivity arrives.
		if(m_bSoftKeyboardShown)
		{
			InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE); 
		    imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
            m_bSoftKeyboardShown = false;
		}
        // Haxe is notified of the pause first, then told to drop text-field focus. onResume uses
        // the same order.
        m_Callback.call0_safe(mainView, "CNativeFunctions", "onPauseActivity");
        m_Callback.call0_safe(mainView, "CNativeFunctions", "onRemoveFocusFromTextFields");
    }
    
	@Override
	public void onResume () 
	{
        if (m_Callback == null) return;
        m_Callback.call0_safe(mainView, "CNativeFunctions", "onResumeActivity");
        m_Callback.call0_safe(mainView, "CNativeFunctions", "onRemoveFocusFromTextFields");
	}
    
	@Override
	public void onStop () 
	{
        if (m_Callback == null) return;
        m_Callback.call0_safe(mainView, "CNativeFunctions", "onRemoveFocusFromTextFields");

    }
    
  @Override
	public void onKeyPreIme (int keyCode, KeyEvent event)
	{
        // Closes all text fields when the soft keyboard is hidden; the activity itself is not paused.
        if (m_bSoftKeyboardShown)
            showSoftKeyboard_onMainThread(false);
        onStop();
    }
    
    /**
     * Written by showSoftKeyboard_onMainThread, cleared by onPause and read by isKeyboardOpen. It
     * records the state that was requested, not measured visibility.
     */
    public static boolean m_bSoftKeyboardShown;
    /**
     * The limit for the longer side of returned images, not only the width. It is stored by the
     * getImageFrom... calls before the picker starts and read later by resizeBitmap when the
     * result arrives.
     */
    public static int m_nMaxBitmapWid;
    
    
    /**
     * Set just before the capture activity starts and read by managePhotoFromCamera when the
     * result comes back. It lives only in memory, so it is lost if the process restarts in
     * between.
     */
    public static String m_szCurrentPhotoPath;
    
    /**
     * These request codes are matched in onRequestPermissionsResult and onActivityResult and must
     * stay distinct from each other.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 32;
    public static final int PICKFILE_RESULT_CODE = 5000;
    public static final int CAMERA_RESULT_CODE = 5020;
    
    
    /**
     * inputStreamToBytes reads four times this size per call, which is 16384 bytes.
     */
    private static final int BUFFER_SIZE = 4096;    // read 4kb at a time by default.
    
    /**
     * Must be called before any feature that reports back. Until then, most calls return without
     * doing anything.
     */
    public static void setHaxeCB(HaxeObject cb)
    {
        m_Callback = cb;
    }
    
    public static String getSafeAreaRect()
    {
        return m_szSafeArea;
    }
    
    public static void requestReviewGameDlg()
    {
        Log.i("trace","requestReviewGameDlg called");
        
        // The review request is started from the UI thread. Whatever the outcome, nothing is
        // reported to Haxe.
        mainActivity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                requestReviewGameDlg_onMainThread();
            }
        });
    }
    
    static void requestReviewGameDlg_onMainThread()
    {
        Log.i("trace","requestReviewGameDlg called");
        
        // Runs in two steps: requestReviewFlow asynchronously gets a ReviewInfo, and only on
        // success does launchReviewFlow show the dialog. A failure is only logged.
        Task<ReviewInfo> request = m_RevManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() 
        {
            public void onComplete(Task<ReviewInfo> task) 
            {
                 // We got the ReviewInfo object
                if (task.isSuccessful()) 
                {
                    Log.i("trace","onComplete isSuccessful");
                    
                    ReviewInfo reviewInfo = task.getResult();
                    // The Task returned by launchReviewFlow is ignored, so whether the dialog
                    // appeared is never known here.
                    m_RevManager.launchReviewFlow(mainActivity, reviewInfo);
                    
                } 
                else 
                {
                    Log.i("trace","review dialog failed " + task.getException());
                }
            }
        });
    }
    

    public static long getUsedSysMemMB()
    {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // getTotalPss is in kilobytes and the integer division truncates, so for example 153900 KB
        // gives 150 MB.
        return memoryInfo.getTotalPss()/1024;
    }
    
    public static String getDeviceMakeModelAndOS()
    {
        return "Make: " + Build.MANUFACTURER + " Model: " + Build.MODEL + " OS:" + Build.VERSION.RELEASE;
    }
    
    public static void printUsedSysMemMB()
    {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // Floating-point division keeps the fraction, so for example 153900 KB is logged as 150.29
        // MB.
        String msg = String.format("App Memory: Pss=%.2f MB\nPrivate=%.2f MB\nShared=%.2f MB",
        memoryInfo.getTotalPss() / 1024.0,
        memoryInfo.getTotalPrivateDirty() / 1024.0,
        memoryInfo.getTotalSharedDirty() / 1024.0);
        Log.d("trace", msg);
    }



    // Logs the SHA hash of each signing certificate of this app.
    public static void outputHashKeyToDebugConsole()
    {
        try
        {
            // Signatures are read for a package name written into the code, not taken from the
            // running context. Any exception, such as the package not being found, is swallowed
            // and nothing is logged.
            Signature[] sigs = mainActivity.getPackageManager().getPackageInfo("com.rensavo.jigsawworld", PackageManager.GET_SIGNATURES).signatures;
            for (Signature sig : sigs) 
            {
                // A new digest is made for each certificate. Base64.DEFAULT wraps lines and adds a
                // trailing newline to each logged hash.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                Log.d("trace", "App Keyhash is: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } 
        catch (Exception e) 
        {
        }
    }
    
    public static void outputFullFilepathToDebugConsole(String pathname)
    {
        
        try 
        {
            // The file is opened read-only just to log its length. The path itself appears in the
            // log only through the exception message when opening fails.
            try (RandomAccessFile mFile = new RandomAccessFile(pathname, "r"))
            {
                Log.d("trace", "length: " + mFile.length());
            }
        }
        catch (Exception ex) 
        {
            Log.e("trace", ex.toString());
        }
    }
    
    
    public static void forceCrashWithOutput(String szMsg) throws Exception
    {
        throw new Exception("Haxe Stack trace: " + szMsg); //This has a throws above so the compiler doesnt complain.
    }
    
    public static void minimizeApp()
    {
        mainActivity.runOnUiThread(new Runnable() {
			public void run() {	
				minimizeApp_onMainThread();
			}
		});
    }
    
	static void minimizeApp_onMainThread()
    {
        // A HOME intent with NEW_TASK moves the app to the background without finishing the
        // activity.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startActivity(startMain);
    }
    
    
	public static void vibrate (final int milliseconds) 
    {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				vibrate_onMainThread (milliseconds);
			}
		});
	}
  
  
    public static void vibrate_onMainThread(int milliseconds) 
    {
        Vibrator v = (Vibrator)mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // The int duration is widened to the long milliseconds that Vibrator expects.
        v.vibrate(milliseconds);
    }
    


    // Shows or hides the soft keyboard on the UI thread and remembers the requested state.
    public static void showSoftKeyboard(final boolean bEnable)
    {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                showSoftKeyboard_onMainThread(bEnable);
            }
        });
    }
    
    static void showSoftKeyboard_onMainThread(final boolean bEnable)
    {
        Log.i("trace", "showSoftKeyboard_onMainThread - " +  Thread.currentThread().getName());
        // The flag is set before the IME is called, so it reflects the request even if showing the
        // keyboard has no effect.
        m_bSoftKeyboardShown = bEnable;
        InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);  
        // The keyboard is always hidden first, so a show request starts from a hidden state and a
        // hide request needs nothing further from the IME.
        imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
      
        if (bEnable)
        {
            imm.showSoftInput(mainView, InputMethodManager.SHOW_FORCED);
        }
        else
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            {
                // Restore immersive fullscreen once the keyboard is hidden
                mainActivity.getWindow().getDecorView().setSystemUiVisibility(GameActivity.IMMERSIVE_FLAGS);
            }
        }

    }
    
    
    
    
    public static float getDisplayDensity()
    {
		// This is the scale factor from dp to pixels, for example 2.0 on an xhdpi screen.
		return mainContext.getResources().getDisplayMetrics().density;
    }
    
    public static void getImageFromCamera(final int nMaxBitmapWid)
    {
        Log.i("trace", "getImageFromCamera - " +  Thread.currentThread().getName());
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                getImageFromCamera_onMainThread(nMaxBitmapWid);
            }
        });
    }
    
    public static void getImageFromCamera_onMainThread(final int nMaxBitmapWid)
    {
        // Without a callback, no outcome could be reported, so capture is not started.
        if (m_Callback == null) return;
        
        Log.i("trace", "getImageFromCamera_onMainThread " + Thread.currentThread().getName());
        // Stored before the activity starts because resizeBitmap reads it only when
        // onActivityResult arrives.
        m_nMaxBitmapWid = nMaxBitmapWid;
         
        
        try 
        {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app can handle ACTION_IMAGE_CAPTURE, the method returns without starting
            // anything and without any callback.
            if (cameraIntent.resolveActivity(mainActivity.getPackageManager()) != null) 
            {           
                File photoFile = null;
                try 
                {
                    photoFile = createImageFile();
                    m_szCurrentPhotoPath = photoFile.getAbsolutePath();
                } 
                catch (IOException ex) 
                {
                    // After reporting the IOException, photoFile stays null, so the check below
                    // stops here.
                    m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromCamera", "IOException");
                }
                // Continue only if the File was successfully created
                if (photoFile == null)  return;
                
                Uri photoUri = null;
                try
                {
                    // getUriForFile throws if the authority does not match a FileProvider declared
                    // for the app or if the file is outside its configured paths. Either case is
                    // reported as "UnknownError".
                    photoUri = FileProvider.getUriForFile(mainContext, "com.rensavo.jigsawworld.fileprovider", photoFile);
                }
                catch (Exception ex) 
                {
                    m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromCamera", "UnknownError");
                    return;
                }
                
                // From API 21, the system passes the EXTRA_OUTPUT URI grant to the camera app on
                // its own. Earlier versions need the explicit grants below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
                {
                    // grant permissions to apps which can handle the intent
                    List<ResolveInfo> resInfoList = mainContext.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) 
                    {
                        String packageName = resolveInfo.activityInfo.packageName;
                        mainContext.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                // The camera app writes the full-size image to this URI, and the same file is
                // later decoded from m_szCurrentPhotoPath.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                mainActivity.startActivityForResult(cameraIntent, CNativeFunctions.CAMERA_RESULT_CODE);
            }
        }
        catch (Exception ex) 
        {
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromCamera", "UnknownError");
        }
    }
    
    
    private static File createImageFile() throws IOException 
    {
        // The name prefix has the form JPEG_yyyyMMdd_HHmmss_. onActivityResult deletes the file
        // once the capture's result has been handled.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = mainContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a random part between the prefix and ".jpg", so two captures within
        // the same second still get distinct files in the app's external Pictures directory.
        return File.createTempFile(
            imageFileName,  // prefix
            ".jpg",         // suffix
            storageDir      // directory
        );
    }
    
 
    public static void saveImageToGallery(final String jpgBytes, final String szName, final String szDesc)
    {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                saveImageToGallery_onMainThread(jpgBytes, szName, szDesc);
            }
        });
    }
    
    static void saveImageToGallery_onMainThread(String jpgBytes, String szName, String szDesc)
    {
        if (m_Callback == null) return;
    

        // jpgBytes is Base64 text. It is decoded to bytes and then to a Bitmap before being handed
        // to CapturePhotoUtils.
        byte[] decodedBytes = Base64.decode(jpgBytes.getBytes(), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        // The boolean result decides which callback is sent.
        if (CapturePhotoUtils.saveImageToGallery(mainContext.getContentResolver(), bmp, szName, szDesc))
        {
            m_Callback.call0_safe(mainView, "CNativeFunctions", "onImgSavedToGallerySuccess");
        }
        else
        {
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgSavedToGalleryFailed", "ImageNotSaved");
        }
    }
    
    public static void getImageFromGallery(final int nMaxBitmapWid)
    {
        mainActivity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                getImageFromGallery_onMainThread(nMaxBitmapWid);
            }
        });
    }
    
    static void getImageFromGallery_onMainThread(int nMaxBitmapWid)
    {
        // Unlike the camera path, the limit is stored before the callback check.
        m_nMaxBitmapWid = nMaxBitmapWid;
        
        if (m_Callback == null) return;
        try
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            
            mainActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), CNativeFunctions.PICKFILE_RESULT_CODE);
        }
        catch (Exception e) 
        {
            Log.d("trace", "onImgFailedToGetFromGallery UnknownError "  + e);
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "UnknownError");
        }
    }
    
    /**
     * Turns the picked URI into a Base64 JPEG for Haxe: it reads all bytes, gets the EXIF
     * orientation, decodes, orients and downsizes, re-encodes, then calls onImageGotFromGallery.
     * Every failure reports onImgFailedToGetFromGallery with a reason and returns.
     */
    void managePhotoFromGallery(Intent data)
    {
        if (m_Callback == null) return;
        
        InputStream istream;
        try  
        {  
            // Opens the content URI that was picked. A missing file gives "FileNotFound", and any
            // other error gives "IOException".
            istream = mainActivity.getContentResolver().openInputStream(data.getData());  
        }  
        catch(FileNotFoundException fnfe1)  
        {  
            Log.d("trace", "FileNotFound");
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "FileNotFound");
            return;
        } 
        catch (Exception e) 
        {
            Log.d("trace", "IOException");
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "IOException");
            return;
        }
        
        // The whole image is held in memory because its bytes are read twice, once for metadata
        // and once for decoding, and a content stream cannot be assumed to be re-readable.
        ByteArrayOutputStream baos = inputStreamToBytes(istream);
        try
        {
            istream.close();
        }
        catch (IOException e)
        {
        }
        
        // A null result means inputStreamToBytes has already reported the failure.
        if (baos == null) return;
        
        int bmpRotation;

        Log.i("trace", "getImageOrientationFromStream:");
        
        try {
            // The metadata reader gets its own ByteArrayInputStream over a copy of the bytes, so
            // the later decode still sees the full data. Every failure here is reported to Haxe as
            // "IOException".
            bmpRotation = CNativeFunctions.getImageOrientationFromStream(new ByteArrayInputStream(baos.toByteArray()));
        }
        catch (IOException e) 
        {
            Log.i("trace", "IOException");
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "IOException");
            return;
        }
        catch (MetadataException e) 
        {
            Log.i("trace", "MetadataException");
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "IOException");
            return;

        }
        catch (ImageProcessingException e) 
        {
            Log.i("trace", "ImageProcessingException");
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "IOException");
            return;

        }   
        catch (Exception e) 
        {
            Log.i("trace", "Exception");
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "IOException");
            return;
        }
        
        // -1000 is the failure value that orientation lookups use after they have already
        // reported, so the method returns without sending a second callback.
        if (bmpRotation == -1000)
        {
            return;
        }
       
        
        Log.i("trace", "decodeByteArray");
        Bitmap realImageBitmap;
        try 
        {
            // An OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
            // reported as "OutOfMemory".
            realImageBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
        }
        catch (OutOfMemoryError oome) 
        {   
            Log.d("trace", "OutOfMemory");
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "OutOfMemory");
            return;
        }
        catch(Exception e)  
        {  
            Log.d("trace", "IOException 3");
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "IOException");
            return;
        }
        
        
        // decodeByteArray returns null for bytes it cannot decode as an image. That case is
        // reported as "FileNotFound".
        if (realImageBitmap == null)
        {
            Log.d("trace", "FileNotFound");
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "FileNotFound");
            return;
        }
        

        // orientateBmp returns null only after it has sent its own failure callback.
        Bitmap orientatedBitmap = orientateBmp(realImageBitmap, bmpRotation, "onImgFailedToGetFromGallery");
        if(orientatedBitmap == null)
        {
            return;
        }
        
        
        // Create encoded byte array for output
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The JPEG is re-encoded at quality 90. The first attempt uses this size.
        orientatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream); //Lossycompression
        
        
        
        String b64Str;
        // Convert our Bitmap into a Base64 string which can be passed into our ByteArrayInput
        try
        {
            // The collection is requested before Base64 allocates output about 4/3 the size of the
            // JPEG. For example, 3,000,000 bytes become 4,000,000 characters.
            System.gc();
            b64Str = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        }
        catch ( OutOfMemoryError oome ) 
        {                                     
            // Retry with a much lower JPEG quality
            try
            {
                // On OutOfMemoryError the image is encoded again at quality 20 into a fresh
                // stream, which gives a much smaller array to Base64. Only a second failure is
                // reported.
                System.gc();
                outputStream = new ByteArrayOutputStream();
                orientatedBitmap.compress(Bitmap.CompressFormat.JPEG, 20, outputStream);
                b64Str = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
            }
            catch ( OutOfMemoryError oome2 )
            {                                     
                m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "OutOfMemory");
                return;
            }
            catch(Exception e)
            {
                m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "IOException");
                return;
            }                                     
        }
        catch(Exception e)
        {
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "IOException");
            return;
        }
 
        
        // The width and height sent are those of the oriented and downsized bitmap. For
        // orientations 5 to 8 they are swapped compared with the source, for example 4000x3000
        // becomes 768x1024 with a limit of 1024.
        m_Callback.call3_safe(mainView, "CNativeFunctions", "onImageGotFromGallery", b64Str, orientatedBitmap.getWidth(), orientatedBitmap.getHeight());
    }
    
    
    
    /**
     * Reads the captured file from m_szCurrentPhotoPath and ignores data. It applies the EXIF
     * orientation and size limit, encodes JPEG at quality 90, and sends onImageGotFromCamera with
     * the Base64 text and the size.
     */
    public void managePhotoFromCamera(Intent data) 
    {
        if (m_Callback == null) return;
        Bitmap bmp = BitmapFactory.decodeFile(m_szCurrentPhotoPath);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // A value that no case matches, such as 0 (ORIENTATION_UNDEFINED), falls through the
        // switch in orientateBmp and leaves the image unrotated; -1000 has already been reported.
        int bmpRotation = getImageOrientationFromUri(m_szCurrentPhotoPath);
        if (bmpRotation == -1000) return;
        // orientateBmp also downsizes the image to m_nMaxBitmapWid before rotating, and returns
        // null after it has reported a failure.
        bmp = orientateBmp(bmp, bmpRotation, "onImgFailedToGetFromCamera"); 
        if (bmp == null) return;
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        String b64Str;
        
        try 
        {
            System.gc();
            b64Str = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        }
        catch ( OutOfMemoryError oome )
        {                                     
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromCamera", "OutOfMemory");
            return;
        }
        catch(Exception e)
        {
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromCamera", "IOException");
            return;
        }


        // Unlike the gallery path, there is no low-quality retry here. An OutOfMemoryError during
        // Base64 encoding is reported at once.
        m_Callback.call3_safe(mainView, "CNativeFunctions", "onImageGotFromCamera", b64Str, bmp.getWidth(), bmp.getHeight());
    }
    
    
    /**
     * Copies the whole stream into memory in chunks. It returns null after reporting "IOException"
     * for both read errors and running out of memory, and returns null without reporting when
     * there is no callback.
     */
    ByteArrayOutputStream inputStreamToBytes(InputStream in) 
    {
        if (m_Callback == null) return null;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try 
        {
            // The buffer is allocated once and reused. Each read writes only the count it got, and
            // -1 ends the loop.
            byte[] buff = new byte[BUFFER_SIZE * 4];
            while (true) 
            {
                int read = in.read(buff, 0, BUFFER_SIZE * 4);
                if (read == -1) 
                {
                    break;
                }
                baos.write(buff, 0, read);
            }
            baos.flush();
            return baos;
        }
        catch(IOException ioe)
        {
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "IOException");
            return null;
        }
        catch(OutOfMemoryError e)
        {
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromGallery", "IOException"); // i.e. not enough memory to create a byte array this large
            return null;
        }
    }
    

    
    
    /**
     * Builds a Matrix from the EXIF orientation number, downsizes with resizeBitmap, and then
     * applies the matrix. Doing them in this order means the transform works on the smaller
     * bitmap. It returns null after reporting any failure under the caller's failure function.
     */
    public Bitmap orientateBmp(Bitmap bitmap, int nOrientationNum, String szFailFunc)
    {
        Matrix matrix = new Matrix();
        
        if (m_Callback == null) return null;
        
       
        /*
         EXIF orientation values:
         1 = Up
         2 = Flip horizontal
         3 = Rotated 180 (i.e. upside down)
         4 = Flip vertical 
         5 = Rotate left 90degs and flip horizontal/vertical
         6 = Rotate 90 degs right
         7 = Rotate 90 degrees left and flip vertically 
         8 = Rotate left 90 degs
         */
        switch(nOrientationNum)
        {
            case 1:
                break;
            case 2:
                // Scaling x by -1 mirrors the image left to right.
                matrix.setScale(-1, 1);
                break;
            case 3:
                matrix.setRotate(180);
                break;
            case 4:
                // Rotating 180 degrees and then mirroring horizontally gives a vertical flip.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case 5:
                // Rotating 90 degrees and then mirroring gives a transpose across the main
                // diagonal.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6:
                matrix.setRotate(90);
                break;
            case 7:
                // Rotating -90 degrees and then mirroring gives a transpose across the other
                // diagonal.
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8:
                matrix.setRotate(-90);
                break;
        }

        
        Bitmap orientedBitmap = null;
        
        try 
        {
            // resizeBitmap returns null when the target size is not positive, for example when
            // m_nMaxBitmapWid is 0.
            Bitmap rescaledBitmap = resizeBitmap(bitmap);
            
            if (rescaledBitmap != null)
            {
                // The filter flag is true, so the transform is smoothed. A 90-degree rotation
                // swaps the dimensions, for example 800x600 becomes 600x800.
                orientedBitmap = Bitmap.createBitmap
                ( 
                    rescaledBitmap, 
                    0, 
                    0, 
                    rescaledBitmap.getWidth(), 
                    rescaledBitmap.getHeight(), 
                    matrix, 
                    true 
                );
            }
            else
            {
                m_Callback.call1_safe(mainView, "CNativeFunctions", szFailFunc, "UnknownError");
                orientedBitmap = null;
            }
        }
        catch (OutOfMemoryError oome)
        {                                     
            m_Callback.call1_safe(mainView, "CNativeFunctions", szFailFunc, "OutOfMemory");
            orientedBitmap = null;
        }
        catch(Exception e)
        { 
            m_Callback.call1_safe(mainView, "CNativeFunctions", szFailFunc, "IOException");
            orientedBitmap = null;
        }
        
        return orientedBitmap;
    }
    
    /**
     * Scales the image so its longer side equals m_nMaxBitmapWid and keeps the aspect ratio. For
     * example, 4000x3000 with a limit of 1024 gives a height of 1024/4000*3000 = 768, so 1024x768.
     * Square images take the else branch, so 2000x2000 becomes 1024x1024.
     */
    Bitmap resizeBitmap(Bitmap originalBitmap)
    {
        float fNewWid = originalBitmap.getWidth();
        float fNewHgt = originalBitmap.getHeight();
        
        // If neither side is over the limit, the size is left unchanged and the original bitmap is
        // returned.
        if (fNewWid > m_nMaxBitmapWid || fNewHgt > m_nMaxBitmapWid)
        {
            if (fNewWid > fNewHgt)
            {
                float fWidThreshold = m_nMaxBitmapWid;
                fNewHgt = (fWidThreshold / fNewWid) * originalBitmap.getHeight();
                fNewWid = fWidThreshold;
            }
            else
            {
                float fHgtThreshold = m_nMaxBitmapWid;
                fNewWid = (fHgtThreshold / fNewHgt) * originalBitmap.getWidth();
                fNewHgt = m_nMaxBitmapWid;
            }
        } 
        
        Bitmap resizedBitmap = null;
        
        // A zero-size bitmap, or a limit of 0 or less, leads here. For example, a limit of 0 makes
        // the longer side 0, so the result is null.
        if (fNewWid <= 0 || fNewHgt <= 0)
        {
            return null;
        }
        
        
        // Checking the width is enough, because whenever scaling happened the scale factor is
        // below 1 and the new width is smaller.
        if (fNewWid != originalBitmap.getWidth())
        {
            // The int casts truncate, for example 767.9 becomes 767. The filter flag is false, so
            // the scaling does no smoothing.
            resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)fNewWid, (int)fNewHgt, false);
        }
        else
        {
            resizedBitmap = originalBitmap;
        }
        
        return resizedBitmap;
    }
    
    
    /**
     * Reads the EXIF orientation from the camera file. On IOException it reports once and returns
     * -1000, and it returns 0 when there is no callback.
     */
    int getImageOrientationFromUri(String path)
    {
        if (m_Callback == null) return 0;
        
        ExifInterface exif;
        try 
        {
            
            exif = new ExifInterface(path);
        } 
        catch (IOException e) 
        {
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onImgFailedToGetFromCamera", "IOException");
            return -1000;
        }

        // ORIENTATION_UNDEFINED (0) is returned when the tag is absent.
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED) ;
    }
    
    
    static int getImageOrientationFromStream(InputStream iStream) throws IOException, MetadataException, ImageProcessingException
    {
        // Starts at 1 (upright) and returns 1 on any failure or missing tag, so images without
        // EXIF count as upright. The outer catch takes every Exception, so the declared checked
        // exceptions never reach callers.
        int imageOrientationNum = 1;
        try
        {
            final com.drew.metadata.Metadata metadata = ImageMetadataReader.readMetadata(iStream);
            // Only the first IFD0 directory is consulted. When it is missing, the default of 1 is
            // returned.
            Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (directory == null) 
            {
                return imageOrientationNum;
            }
            
            try 
            {
                imageOrientationNum = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            } 
            catch (MetadataException me) 
            {
                return imageOrientationNum;
            }
        }
        catch(Exception e)
        {
            return imageOrientationNum;
        }
        
        return imageOrientationNum;
    }
    
    public static void requestStoragePermission()
    {
        Log.i("trace", "requestStoragePermission called. API version is: " + Build.VERSION.SDK_INT);
        
        // From API 33 this permission is no longer granted to apps, so success is reported at once
        // on the calling thread without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            Log.i("trace", "API is greater than 33, so we dont need to request this permission any more.");
    
            m_Callback.call0_safe(mainView, "CNativeFunctions", "onRequestWriteStoragePermissionSuccess");

            return; 
        }

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                requestStoragePermission_onMainThread();
            }
        });
    }
    
    static void requestStoragePermission_onMainThread()
    {
        if (m_Callback == null) return;
        
        // There are three outcomes. If the permission is already granted, success is reported. If
        // a rationale should be shown, failure is reported with "UserNeedsExplanation". Otherwise
        // the system dialog opens and its answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(mainActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
        {
            // Permission is not granted
            // Should we show an explanation?
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                m_Callback.call1_safe(mainView, "CNativeFunctions", "onRequestWriteStoragePermissionFailed", "UserNeedsExplanation");
            } 
            else 
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(mainActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } 
        else 
        {
            // Permission has already been granted
            m_Callback.call0_safe(mainView, "CNativeFunctions", "onRequestWriteStoragePermissionSuccess");

        }
    }
    
    public static void shareLinkToApps(final String szLink)
    {
        Log.i("trace", "shareLinkToApps called ");
        
        mainActivity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                shareLinkToApps_onMainThread(szLink);
            }
        });
    }
    
    public static void shareLinkToApps_onMainThread(String szLink)
    {
        String mimeType = "text/plain";
        // The link is shared as text/plain through the system chooser. Nothing is reported back to
        // Haxe.
        ShareCompat.IntentBuilder.from(mainActivity).setType(mimeType).setText(szLink).startChooser();
    }
    
    public static void shareGifToApps(final String gifBytes)
    {
        Log.i("trace", "shareGifToApps called ");
        
        mainActivity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                shareGifToApps_onMainThread(gifBytes);
            }
        });
    }
    
    public static void shareGifToApps_onMainThread(String gifBytes)
    {
        // The GIF is written to a temporary file in the cache dir and shared through the FileProvider.
        if (m_Callback == null) { return; }
        
        try
        {
            // A new temp file in the app cache is made for each share, and it is not deleted here.
            File file = File.createTempFile("gif", ".gif", mainContext.getCacheDir());
            Log.i("trace", "Writing to temporary file: " + file.getAbsolutePath());
            Log.i("trace", "File writable = " + file.canWrite());
            
            byte[] decodedBytes = Base64.decode(gifBytes.getBytes(), Base64.DEFAULT);
            
            Log.i("trace", "Trying to write the bytes to file...");

            FileOutputStream stream = new FileOutputStream(file);
            stream.write(decodedBytes);
            stream.close(); 

            Log.i("trace", "Getting FileProvider URI, package provider = " + "com.rensavo.jigsawworld" + ".fileprovider");

            // The file is exposed through the FileProvider authority, which must cover the cache
            // directory or getUriForFile throws into the catch below.
            Uri uri = FileProvider.getUriForFile(mainContext, "com.rensavo.jigsawworld" + ".fileprovider", file);
            
            Log.i("trace", "Creating sharing intent...");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/gif");
            // EXTRA_STREAM carries the content URI of the temp file, and ACTION_SEND opens the
            // chooser.
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            mainActivity.startActivity(Intent.createChooser(shareIntent, "Share..."));
        }
        catch(Exception e)
        {
             Log.i("trace", "Error with sharing gif: " + e );
            
            // Any failure, from decoding through starting the chooser, is reported with the same
            // reason, "ImageNotSaved".
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onShareRequestFailed", "ImageNotSaved");
            return;
        }
        
        Log.i("trace", "Sharing GIF seemed to work ok..." );

    }
    
    public static void shareImageToApps(final String jpgBytes)
    {
        Log.i("trace", "shareImageToApps called ");
        
        mainActivity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                shareImageToApps_onMainThread(jpgBytes);
            }
        });
    }
    
    static void shareImageToApps_onMainThread(String jpgBytes)
    {
        if (m_Callback == null) { return; }
        
        byte[] decodedBytes = Base64.decode(jpgBytes.getBytes(), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        
        String outputUri;
        
        try
        {
            // insertImage stores the bitmap in the shared MediaStore and returns its URI as a
            // string, or null. The title is made unique with the current time in milliseconds, and
            // the entry stays in the gallery after sharing.
            outputUri = MediaStore.Images.Media.insertImage(mainContext.getContentResolver(), bmp, "IMG_" + System.currentTimeMillis(), "Image to share");
        }
        catch (Exception e) 
        {
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onShareRequestFailed", "ImageNotSaved");
            return;
        }
        
        // A null return means the image was not inserted, so it is reported the same way as an
        // exception.
        if(outputUri == null)
        {
            m_Callback.call1_safe(mainView, "CNativeFunctions", "onShareRequestFailed", "ImageNotSaved");
            return;
        }
        
        Uri imageUri = Uri.parse(outputUri);
        String mimeType = "image/jpg";
        // The stored image is shared through the chooser with the MIME type "image/jpg". Nothing
        // is reported back on success.
        ShareCompat.IntentBuilder.from(mainActivity).setType(mimeType).setStream(imageUri).startChooser();
    }
    

 
    
    
    public static void shareImageToInstagram(String jpgBytes)
    { // Not supported; does nothing.
    }
    
    
    public static void printImage(final String szPrintDescription, final String jpgBytes)
    {
        Log.i("trace", "printImage called ");
        
        mainActivity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                printImage_onMainThread(szPrintDescription, jpgBytes);
            }
        });
    }
    
    
    /**
     * Decodes the Base64 JPEG and passes it to PrintHelper, which opens the system print flow. No
     * outcome is reported back to Haxe.
     */
    static void printImage_onMainThread(final String szPrintDescription, final String jpgBytes)
    {
        byte[] decodedBytes = Base64.decode(jpgBytes.getBytes(), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        
        PrintHelper printHelper = new PrintHelper(mainActivity);
        // SCALE_MODE_FIT scales the whole image to fit the page without cropping.
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
           
        printHelper.printBitmap(szPrintDescription, bmp);
    }
    
    
    /**
     * Returns the last state that was requested or cleared, not a value measured from the IME.
     */
    public static boolean isKeyboardOpen()
    {
        return m_bSoftKeyboardShown;
    }
    
    
}

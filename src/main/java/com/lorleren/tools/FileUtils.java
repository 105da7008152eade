/*
 * Saves, loads, sizes and deletes files by name inside the single folder
 * Constant.STORAGE_DIRECTORY, and decodes pictures from that folder, from arbitrary paths, from
 * byte arrays and from resources. Each picture decode first reads only the bounds through a
 * setBitmapOption overload, which then returns options with a sample size for the real decode. The
 * class also queries the media content provider for thumbnails and image paths, checking internal
 * storage first and external storage only when the card is mounted. One shared instance is used,
 * and it holds no state beyond its log tag.
 */
package com.lorleren.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorleren.bean.ImageReviewBean;
import com.lorleren.mystock.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	
	private static FileUtils instance = null;
	private String TAG = "FileUtils";
	
	/**
	 * The instance is created on the first call and the same object is returned after that.
	 */
	public static FileUtils getInstance() {
		if (instance == null) {
			instance = new FileUtils();
		}
		return instance;
	}
	/**
	 * 保存图片到存储目录
	 * @param fileName 文件名
	 * @param bitmap 需要创建的图片
	 * @throws IOException 
	 */
	public void saveBitmap(String fileName, Bitmap bitmap) throws IOException {
		// A null bitmap writes nothing and throws nothing. mkdir creates only the last folder
		// level, so the parent of the storage folder must already exist.
		if (bitmap != null) {
			File folderFile = new File(Constant.STORAGE_DIRECTORY);
			if (!folderFile.exists()) {
				folderFile.mkdir();
			}
			
			File file = new File(Constant.STORAGE_DIRECTORY + File.separator + fileName);
			file.createNewFile();    //在指定的文件夹中创建文件
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		}
	}
	
	/**
	 * Returns null for a null or empty name. Otherwise any existing file of that name is deleted
	 * first, so the caller always gets an empty file.
	 */
	public File createNewFile(String fileName) throws IOException {
		File file = null;
		if (fileName != null && !"".equals(fileName)) {
			String path = Constant.STORAGE_DIRECTORY;
			File folderFile = new File(path);
			if (!folderFile.exists()) {
				folderFile.mkdir();
			}
			file = new File(path + File.separator + fileName);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
		}
		return file;
	}
	
	/**
	 * 从文件中读取Bitmap
	 * @param fileName
	 * @return
	 */
	public Bitmap getBitmap(String fileName) {
		 BitmapFactory.Options opt = new BitmapFactory.Options();
		 // The density fields make the decoder scale by densityDpi over the default density of
		 // 160, so with densityDpi 480 a 100 px wide file comes back about 300 px wide.
		 opt.inPreferredConfig = Bitmap.Config.ALPHA_8;//设置位图颜色显示优化方式,降低内存开销
		 opt.inScreenDensity = Constant.densityDpi;
		 opt.inTargetDensity = Constant.densityDpi;
		 opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		return BitmapFactory.decodeFile(Constant.STORAGE_DIRECTORY + File.separator + fileName, opt);
	}
	
	
	
	/**
     * 检查文件是否存在，存在本地，根据文件名判断
     * @param fileName
     * @return
     */
	public boolean isFileExists(String fileName) {
		return new File(Constant.STORAGE_DIRECTORY + File.separator + fileName).exists();
	}
	
	/**
	 * 获取文件的大小
	 * @return
	 */
	public long getFileSize(String fileName) {
		return new File(Constant.STORAGE_DIRECTORY + File.separator + fileName).length();
	}
	
	/**
	 * 删除指定的文件
	 * @param fileName
	 */
	public void deleteFile(String fileName) {
		String filePath = Constant.STORAGE_DIRECTORY + File.separator + fileName;
		File file = new File(filePath);
		// Only an existing file is deleted.
		if (file.exists()) {
			file.delete();			
		}
	}
	
	/**
	 * 根据文件名得到文件的路径名
	 * @param fileName
	 * @return
	 */
	public String getFilePath(String fileName) {
		return Constant.STORAGE_DIRECTORY + File.separator + fileName;
	}
	
	/**
	 * 删除缓存目录及其中的文件
	 * @return
	 */
	public boolean deleteStorageFiles() {
		// Result turns false only when an exception is thrown; a false return from delete leaves
		// it true. Only direct children are deleted, and the folder itself is removed last because
		// a directory can only be deleted once it is empty.
		boolean result = true;
		File dirFile = new File(Constant.STORAGE_DIRECTORY);
		if(dirFile != null && dirFile.exists())  
        {  
            if (dirFile.isDirectory()) { 
                String[] children = dirFile.list();  
                //删除目录中的文件
                for (int i=0; i<children.length; i++) {  
                	try {
						File file = new File(dirFile, children[i]);
						if (file != null) {
							file.delete(); 
						}
					} catch (Exception e) {
						Log.e(TAG, "删除缓存失败");
						result = false;
					}
                }
            }  
            try {
            	dirFile.delete();
			} catch (Exception e) {
				Log.e(TAG, "删除缓存文件夹失败");
				result = false;
			}
        }  
		return result;
	}
	
    /**
     * 读取城市区域等数据
     * @param context 
     * @return
     */
    public String readLocationDataFromFile(Context context) {  
        StringBuffer sb = new StringBuffer();  
        InputStream is;
        try {
            is = context.getResources().openRawResource(
            		R.raw.location);  
            byte[] buf = new byte[1024];
            int len = 0;
            // Bytes are gathered in full before decoding so that a multi-byte GBK character split
            // across two 1024-byte reads is still decoded correctly. Any IOException makes the
            // method return null instead of partial text.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = is.read(buf)) != -1)  
            {
                bos.write(buf, 0, len);
            }  
            // The whole raw resource is decoded as GBK text.
            sb.append(new String(bos.toByteArray(), "gbk"));
            is.close();  
        } catch (IOException e) {
            e.printStackTrace(); 
            return null;
        }  
        return sb.toString();
    } 
    
    /**
     * 自适应大小的读取一张图片
     * @return 
     */
    public Bitmap readBitmapAutoSize(String fileName, int outX, int outY, int newDensity) {
		FileInputStream fs = null;
		BufferedInputStream bs = null;
		Bitmap bm = null;
		String filePath = Constant.STORAGE_DIRECTORY + File.separator + fileName;
		try {
			fs = new FileInputStream(filePath);
			bs = new BufferedInputStream(fs);
			// The options come from a separate bounds-only read of the same path, so the sample
			// size fits this file. If opening or decoding fails, the exception is printed and null
			// is returned.
			BitmapFactory.Options opt = setBitmapOption(filePath, outX,
					outY, newDensity);
			bm = BitmapFactory.decodeStream(bs, null, opt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bs.close();
				fs.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return bm;
	}
    
    
    /**
	 * 根据图片规定的长度计算BitmapFactory.Options的压缩比
	 * @return
	 */
	public BitmapFactory.Options setBitmapOption(String file,int width,int height,int densityDpi ) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inTargetDensity = densityDpi;
		opt.inScaled = true;
		// With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
		// outHeight.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opt);
		// 获取到这个图片的原始宽度和高度
		int picWidth = opt.outWidth;
		int picHeight = opt.outHeight;
		// 不进行图片抖动处理
		opt.inDither = false;
		// 设置让解码器以ARGB_4444方式解码
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		// 设置图片压缩比
		opt.inSampleSize = 1;
		if (picWidth == 0 || picHeight == 0 || width == 0 || height == 0) {
			opt.inSampleSize = 1;
		} else {
			// Averages the width and height ratios using integer division, e.g. a 1600x1200
			// picture asked for at 400x300 gives (4 + 4) / 2 = 4. A picture smaller than the
			// request gives 0, which the decoder treats the same as 1.
			int sample = (picWidth / width + picHeight / height) / 2;
			opt.inSampleSize = sample;
		}
		// 设置让解码器真正解码图片到内存
		opt.inJustDecodeBounds = false;
		return opt;
	}
    
    /**
	 * 根据图片规定的长度计算BitmapFactory.Options的压缩比
	 * @return
	 */
	public BitmapFactory.Options setBitmapOption(byte[] byteArr,int width,int height,int densityDpi ) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inTargetDensity = densityDpi;
		opt.inScaled = true;
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length,opt);
		// 获取到这个图片的原始宽度和高度
		int picWidth = opt.outWidth;
		int picHeight = opt.outHeight;
		// 不进行图片抖动处理
		opt.inDither = false;
		// 设置让解码器以ARGB_4444方式解码
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		// 设置图片压缩比
		opt.inSampleSize = 1;
		// The size check uses the requested width and height, but the sample comes from the screen
		// size fields, e.g. a 2160x3840 image on a 1080x1920 screen gives (2 + 2) / 2 = 2.
		if (picWidth > width || picHeight > height) {
			  int sample = (picWidth / Constant.screentWidth + picHeight / Constant.screentHeight) / 2;  
			  opt.inSampleSize = sample;
			  
		}else {
			opt.inSampleSize = 1;
		}
		// 设置让解码器真正解码图片到内存
		opt.inJustDecodeBounds = false;
		return opt;
	}
	
	/**
	 * 根据图片规定的长度计算BitmapFactory.Options的压缩比
	 * @return
	 */
	public BitmapFactory.Options setBitmapOption(Context context,int id,int width,int height,int densityDpi ) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inTargetDensity = densityDpi;
		opt.inScaled = true;
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), id, opt);
		// 获取到这个图片的原始宽度和高度
		int picWidth = opt.outWidth;
		int picHeight = opt.outHeight;
		// 不进行图片抖动处理
		opt.inDither = false;
		// 设置让解码器以ARGB_4444方式解码
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		// 设置图片压缩比
		opt.inSampleSize = 1;
		// Same rule as the byte-array overload: requested size decides whether to sample, screen
		// size decides by how much.
		if (picWidth > width || picHeight > height) {
			  int sample = (picWidth / Constant.screentWidth + picHeight / Constant.screentHeight) / 2;  
			  opt.inSampleSize = sample;
			  
		}else {
			opt.inSampleSize = 1;
		}
		// 设置让解码器真正解码图片到内存
		opt.inJustDecodeBounds = false;
		return opt;
	}
	
    
    /**
     * 获取本地的缩略图，不带缓存
     */
    public List<ImageReviewBean> getLocalThumbnail(Context context) {
    	// Internal thumbnails come first in the list, then those on the mounted card.
    	List<ImageReviewBean> list = new ArrayList<ImageReviewBean>();
    	Uri uri = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
    	List<ImageReviewBean> innerList = getLocalThumbnail(context, uri);
    	list.addAll(innerList);
    	// 有子卡是sdcard内存
    	if (hasSDCard()) {
    		uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        	List<ImageReviewBean> sdcardList = getLocalThumbnail(context, uri);
        	list.addAll(sdcardList);
    	}
    	return list;
    }
    
    private List<ImageReviewBean> getLocalThumbnail(Context context, Uri uri) {
    	List<ImageReviewBean> list = new ArrayList<ImageReviewBean>();
    	ContentResolver cr = context.getContentResolver();
    	String[] projection = { MediaStore.Images.Thumbnails.IMAGE_ID,
    			MediaStore.Images.Thumbnails.DATA };
    	Cursor cursor = cr.query(uri, projection, null, null, null);
    	// An empty result leaves the list empty. Each row becomes one bean holding the image id
    	// and the thumbnail file path.
    	if (cursor.moveToFirst()) {
    		// 获取Thumbnails表中的IMAGE_ID
    		int image_id = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
    		// 获取Thumbnails表中的DATA
    		int img_path = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
    		do {
    			int imgId = cursor.getInt(image_id);
    			
    			String imgPath = cursor.getString(img_path);
    			
    			ImageReviewBean imageReviewBean = new ImageReviewBean();
    			imageReviewBean.setImageID(imgId);
    			imageReviewBean.setThumbnailPath(imgPath);
    			list.add(imageReviewBean);
    		} while (cursor.moveToNext());
    	}
    	cursor.close();
    	return list;
    }
    
    /**
     * 根据图片路径取得图片
     */
    public Bitmap getBitmapByFilePath(String filePath, int width, int height){
        // The picture is decoded at the sample for the requested size. The decode from a stream
        // runs only when the one from the path returns null.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, setBitmapOption(filePath, width, height, Constant.densityDpi));
        if(bitmap == null){
            FileInputStream fs = null;
            BufferedInputStream bs = null;
            try {
                File file = new File(filePath);
                fs = new FileInputStream(file);
                bs = new BufferedInputStream(fs);
                // Options are built again from the same path, so the stream decode uses the same
                // sample size as the first attempt.
                BitmapFactory.Options opt = setBitmapOption(filePath, width, height, Constant.densityDpi);
                bitmap = BitmapFactory.decodeStream(bs, null, opt);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    bs.close();
                    fs.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
    
    /**
     * 根据图片ID，获取图片的路径
     * @param context
     * @param imageID
     * @return
     */
    public  String getImagePathByImageId(Context context, int imageID) {
    	// 在内部存储中寻找，路径直接可以获取到
    	String imagePath = getImagePathByImageId(context, MediaStore.Images.Media.INTERNAL_CONTENT_URI, imageID);
    	// The card is searched only when the internal lookup gives null or an empty path.
    	if (TextUtils.isEmpty(imagePath) && hasSDCard()) {
    		// 有子卡是sdcard内存
    		imagePath = getImagePathByImageId(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageID);
    	}
    	return imagePath;
    }
    
    private String getImagePathByImageId(Context context, Uri uri, int imageID) {
    	String imagePath = null;
    	ContentResolver cr = context.getContentResolver();
        // 查询的字段
        String[] projection = {MediaStore.Images.Media.DATA};  
        // 条件
        String selection = MediaStore.Images.Media._ID + " = ?"; 
        String[] selectionArgs = { String.valueOf(imageID)};  
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            int img_path = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            imagePath = cursor.getString(img_path);
        }
        cursor.close();
        return imagePath;
    }
    
    
	/**
	 * 判断是否有sd存储卡
	 * @return true 有 false 无
	 */
	private boolean hasSDCard() {
		// Only a fully mounted card counts; a read-only mount returns false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	
}
